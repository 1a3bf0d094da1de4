/*
 * Exposes one SQLite table of order records through a content provider: rows live in the students
 * table of the College database and are reached at the students URI, or at students/<number> for
 * the single row keyed by order_id. onCreate opens the database once and keeps the handle in db,
 * which every later call reuses. insert, update and delete notify observers of the URI they
 * touched, and query registers its cursor on its URI, so open cursors learn of later writes.
 * Raising DATABASE_VERSION makes onUpgrade drop and recreate the table, which discards every
 * stored row.
 */
package kg.onlinetaxi.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class StudentsProvider extends ContentProvider{
    public static final String PROVIDER_NAME = "kg.onlinetaxi.alfakyzylkyia.db.StudentsProvider";
    static final String URL = "content://" + PROVIDER_NAME + "/students";
    public static final Uri CONTENT_URI = Uri.parse(URL);

    public static final String _ID = "_id";
    public static final String ORDER_ID = "order_id";
    public static final String CLIENT_ID = "client_id";
    public static final String TELEPHONE = "telephone";
    public static final String ADDRESS = "address";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String USER_TYPE = "user_type";
    public static final String TARIFF_ID = "tariff_id";
    public static final String CREATED_AT = "created_at";
    public static final String ROUTE = "ROUTE";
    public static final String FIXED_PRICE = "FIXED_PRICE";

    static final int STUDENTS = 1;
    static final int STUDENT_ID = 2;

    /**
     * # matches only a numeric segment, so students/12 maps to STUDENT_ID with the id in path
     * segment 1, while students/abc or any other path yields NO_MATCH.
     */
    static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "students", STUDENTS);
        uriMatcher.addURI(PROVIDER_NAME, "students/#", STUDENT_ID);
    }

    private SQLiteDatabase db;

    static final String DATABASE_NAME = "College";
    static final String STUDENTS_TABLE_NAME = "students";
    static final int DATABASE_VERSION = 9;
    /**
     * order_id is declared integer primary key, so SQLite uses it as the row id of each record.
     */
    static final String CREATE_DB_TABLE =
            " create table " + STUDENTS_TABLE_NAME +
                    "(order_id integer primary key, " +
                    "telephone text, " +
                    "address text, " +
                    "longitude text, " +
                    "latitude text, " +
                    "user_type text, " +
                    "tariff text, " +
                    "client_id text, " +
                    "tariff_id text, " +
                    "created_at text, " +
                    "ROUTE text, " +
                    "FIXED_PRICE text)";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DB_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + STUDENTS_TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // getWritableDatabase creates the table on first use through DatabaseHelper.onCreate, or
        // upgrades it, before the handle is stored.
        db = dbHelper.getWritableDatabase();
        return (db != null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri argument is only used in the error message; every insert goes to the students
        // table. CONFLICT_REPLACE makes a row whose order_id already exists replace the old row
        // instead of failing, and a failed insert returns -1, which leads to the SQLException
        // below.
        long rowID = db.insertWithOnConflict(STUDENTS_TABLE_NAME, "", values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowID > 0) {
            // The row id equals order_id, so inserting order_id 42 returns and notifies the
            // students/42 URI.
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(STUDENTS_TABLE_NAME);

        // A URI that matches neither case adds no row filter and queries the whole table.
        switch (uriMatcher.match(uri)) {
            case STUDENT_ID:
                // Filters by the numeric id from the path; for students/42 the condition
                // order_id=42 is combined with any selection the caller passes.
                qb.appendWhere(ORDER_ID + "=" + uri.getPathSegments().get(1));
                break;
            case STUDENTS:
                // No column mapping: the caller's columns are the table's own names. An empty map
                // would refuse every column that a projection names.
                qb.setProjectionMap(null);
                break;
        }
        if (sortOrder == null || sortOrder == ""){
            sortOrder = null;
        }

        Cursor c = qb.query(db,	projection,	selection,
                selectionArgs,null, null, sortOrder);
        // A cursor registered on the students URI also hears changes notified for students/<id>,
        // so a list stays current after single-row writes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)){
            case STUDENTS:
                // A null selection deletes every row in the table.
                count = db.delete(STUDENTS_TABLE_NAME, selection, selectionArgs);
                break;
            case STUDENT_ID:
                String id = uri.getPathSegments().get(1);
                // Combines the path id with any caller selection, e.g. students/5 with selection
                // telephone=? becomes order_id = 5 AND (telephone=?); the parentheses keep an OR
                // in the caller's clause from escaping the id filter.
                count = db.delete( STUDENTS_TABLE_NAME, ORDER_ID + " = " + id +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[]
            selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)){
            case STUDENTS:
                // A null selection updates every row in the table.
                count = db.update(STUDENTS_TABLE_NAME, values,
                        selection, selectionArgs);
                break;
            case STUDENT_ID:
                // Same id-plus-selection composition as in delete, with the caller's clause
                // wrapped in parentheses.
                count = db.update(STUDENTS_TABLE_NAME, values, ORDER_ID +
                        " = " + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the multi-row dir type for the table URI and the single-row item type for
        // students/<id>; any other URI throws.
        switch (uriMatcher.match(uri)){
            case STUDENTS:

                return "vnd.android.cursor.dir/vnd.example.students" ;
            case STUDENT_ID:

                return "vnd.android.cursor.item/vnd.example.students" ;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
