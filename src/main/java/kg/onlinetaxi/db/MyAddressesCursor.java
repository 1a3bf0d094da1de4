package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * A ObjectBox database cursor for {@link MyAddresses} entities.
 *
 * @see Transaction
 * @see BoxStore
 */
public final class MyAddressesCursor extends Cursor<MyAddresses> {

    // { Constants

    private final static MyAddresses_.MyAddressesIdGetter ID_GETTER = MyAddresses_.__ID_GETTER;

    private final static int __ID_title = MyAddresses_.title.id;
    private final static int __ID_lat = MyAddresses_.lat.id;
    private final static int __ID_lon = MyAddresses_.lon.id;

    // } Constants

    public MyAddressesCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MyAddresses_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(MyAddresses entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the entity's properties; null values are passed with property id 0, so nothing is
     * written for them. The assigned id is stored in the entity and returned.
     */
    @Override
    public final long put(MyAddresses entity) {
        String title = entity.title;
        int __id2 = title != null ? __ID_title : 0;

        collect313311(cursor, 0, PUT_FLAG_FIRST, __id2, title, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_lat, entity.lat);
        Long id = entity.id;
        long __assignedId = collect002033(cursor, id != null ? id : 0, PUT_FLAG_COMPLETE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_lon, entity.lon, 0, 0, 0, 0);
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class Factory implements CursorFactory<MyAddresses> {

        @Override
        public Cursor<MyAddresses> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MyAddressesCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

}
