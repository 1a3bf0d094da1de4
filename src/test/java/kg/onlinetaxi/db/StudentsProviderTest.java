/*
 * Robolectric tests that drive the StudentsProvider content provider through the application's
 * ContentResolver. They cover inserting rows, querying the whole table or a single row by an id
 * appended to CONTENT_URI, the MIME type reported for a single-row URI, deleting with a selection,
 * and rejecting a path the provider does not match. The first test also shows that a second insert
 * with an existing ORDER_ID replaces the earlier row instead of adding another.
 */
package kg.onlinetaxi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudentsProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void insert(int orderId, String address) {
        ContentValues row = new ContentValues();
        row.put(StudentsProvider.ORDER_ID, orderId);
        row.put(StudentsProvider.ADDRESS, address);
        resolver.insert(StudentsProvider.CONTENT_URI, row);
    }

    private String address(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            // Joins the first row's ADDRESS, a "/" and the row count, so one assertion checks both
            // the value and that exactly one row matched, e.g. "ул. Ленина 2/1". An empty result
            // gives "none".
            return c.moveToFirst() ? c.getString(c.getColumnIndex(StudentsProvider.ADDRESS)) + "/" + c.getCount() : "none";
        }
    }

    @Test
    public void insertReplacesQueryByIdAndDeleteWithASelection() {
        insert(5, "ул. Ленина 1");
        insert(5, "ул. Ленина 2");
        insert(6, "ул. Навои 3");
        // Two rows, not three: the second insert for order 5 replaced the first.
        try (Cursor c = resolver.query(StudentsProvider.CONTENT_URI, new String[]{StudentsProvider.ORDER_ID, StudentsProvider.ADDRESS}, null, null, null)) {
            assertEquals(2, c.getCount());
        }
        assertEquals("ул. Ленина 2/1", address(ContentUris.withAppendedId(StudentsProvider.CONTENT_URI, 5)));
        assertEquals("vnd.android.cursor.item/vnd.example.students",
                resolver.getType(ContentUris.withAppendedId(StudentsProvider.CONTENT_URI, 5)));

        // delete returns the number of rows removed, and only the order 6 row matches this
        // selection.
        assertEquals(1, resolver.delete(StudentsProvider.CONTENT_URI, StudentsProvider.ADDRESS + " = ?", new String[]{"ул. Навои 3"}));
        assertEquals("ул. Ленина 2/1", address(StudentsProvider.CONTENT_URI));
    }

    @Test
    public void anUnknownUriIsRefused() {
        // The authority is the provider's own but the path "teachers" is not one it recognises, so
        // both getType and delete are expected to throw IllegalArgumentException.
        Uri unknown = Uri.parse("content://" + StudentsProvider.PROVIDER_NAME + "/teachers");
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }
}
