/*
 * Writes Tariff objects into ObjectBox: property ids are copied once from Tariff_ into constants,
 * put passes the fields under those ids through three native collect calls, and Factory gives
 * Tariff_ a way to build this cursor for a transaction.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * A ObjectBox database cursor for {@link Tariff} entities.
 *
 * @see Transaction
 * @see BoxStore
 */
public final class TariffCursor extends Cursor<Tariff> {

    // { Constants

    private final static Tariff_.TariffIdGetter ID_GETTER = Tariff_.__ID_GETTER;

    /**
     * These are database property ids, not positions: title sits at position 2 but __ID_title is
     * 7.
     */
    private final static int __ID_siteId = Tariff_.siteId.id;
    private final static int __ID_title = Tariff_.title.id;
    private final static int __ID_initial_price = Tariff_.initial_price.id;
    private final static int __ID_per_km_price = Tariff_.per_km_price.id;
    private final static int __ID_wait_min_price = Tariff_.wait_min_price.id;
    private final static int __ID_per_min_price = Tariff_.per_min_price.id;
    private final static int __ID_allowance = Tariff_.allowance.id;
    private final static int __ID_free_km = Tariff_.free_km.id;
    private final static int __ID_all_driver = Tariff_.all_driver.id;

    // } Constants

    public TariffCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Tariff_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Tariff entity) {
        // Delegates to Tariff_'s getter, which reads the id field directly.
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the entity's properties in three collect calls; the last one completes the put,
     * and the assigned id is stored in the entity and returned.
     */
    @Override
    public final long put(Tariff entity) {
        String title = entity.title;
        // A null title gets id 0, so its string slot is skipped and no title is written.
        int __id6 = title != null ? __ID_title : 0;

        // The boolean travels in a long slot as 1 or 0, and flag 1 opens the put.
        collect313311(cursor, 0, 1, __id6, title, 0, null, 0, null, 0, null, __ID_siteId, entity.siteId, __ID_all_driver, entity.all_driver ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_initial_price, entity.initial_price);
        collect002033(cursor, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_per_km_price, entity.per_km_price, __ID_wait_min_price, entity.wait_min_price, __ID_per_min_price, entity.per_min_price);
        // Passing an entity.id of 0 lets the store assign a new id, which is copied back below.
        long __assignedId = collect002033(cursor, entity.id, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_allowance, entity.allowance, __ID_free_km, entity.free_km, 0, 0);
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Tariff> {

        @Override
        public Cursor<Tariff> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TariffCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

}
