package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * A ObjectBox database cursor for {@link Settlement} entities.
 *
 * @see Transaction
 * @see BoxStore
 */
public final class SettlementCursor extends Cursor<Settlement> {

    // { Constants

    private final static Settlement_.SettlementIdGetter ID_GETTER = Settlement_.__ID_GETTER;

    private final static int __ID_siteId = Settlement_.siteId.id;
    private final static int __ID_title = Settlement_.title.id;
    private final static int __ID_points = Settlement_.points.id;

    // } Constants

    public SettlementCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Settlement_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Settlement entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the entity's properties; null values are passed with property id 0, so nothing is
     * written for them. The assigned id is stored in the entity and returned.
     */
    @Override
    public final long put(Settlement entity) {
        String title = entity.title;
        int __id2 = title != null ? __ID_title : 0;
        String points = entity.points;
        int __id3 = points != null ? __ID_points : 0;
        Long id = entity.id;
        long __assignedId = collect313311(cursor, id != null ? id : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id2, title, __id3, points, 0, null, 0, null, __ID_siteId, entity.siteId, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Settlement> {

        @Override
        public Cursor<Settlement> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new SettlementCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

}
