/*
 * Maps BalanceHistoryItem objects to ObjectBox's native cursor. put gathers each property, with
 * the property id that BalanceHistoryItem_ assigns, into a single collect313311 call, then copies
 * the resulting id back into the entity. The nested Factory is what BalanceHistoryItem_ hands to
 * ObjectBox to build this cursor for a transaction.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * A ObjectBox database cursor for {@link BalanceHistoryItem} entities.
 *
 * @see Transaction
 * @see BoxStore
 */
public final class BalanceHistoryItemCursor extends Cursor<BalanceHistoryItem> {

    // { Constants

    private final static BalanceHistoryItem_.BalanceHistoryItemIdGetter ID_GETTER = BalanceHistoryItem_.__ID_GETTER;
    /**
     * Turns the Status value into the int that the status property is stored as.
     */
    private final BalanceHistoryItem.StatusConverter statusConverter = new BalanceHistoryItem.StatusConverter();

    private final static int __ID_status = BalanceHistoryItem_.status.id;
    private final static int __ID_explainText = BalanceHistoryItem_.explainText.id;
    private final static int __ID_summ = BalanceHistoryItem_.summ.id;
    private final static int __ID_date = BalanceHistoryItem_.date.id;
    private final static int __ID_tariff_id = BalanceHistoryItem_.tariff_id.id;

    // } Constants

    public BalanceHistoryItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, BalanceHistoryItem_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(BalanceHistoryItem entity) {
        // Reads entity.id through the shared getter from BalanceHistoryItem_.
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the entity's properties; null values are passed with property id 0, so nothing is
     * written for them. The assigned id is stored in the entity and returned.
     */
    @Override
    public final long put(BalanceHistoryItem entity) {
        String explainText = entity.explainText;
        // A property id of 0 marks its argument slot as unused, so a null string is skipped
        // instead of written.
        int __id3 = explainText != null ? __ID_explainText : 0;
        String summ = entity.summ;
        int __id4 = summ != null ? __ID_summ : 0;
        java.util.Date date = entity.date;
        int __id5 = date != null ? __ID_date : 0;
        // A null status is neither converted nor written.
        Integer status = entity.status != null ? statusConverter.convertToDatabaseValue(entity.status) : null;
        int __id2 = status != null ? __ID_status : 0;
        // The arguments go in slots: three string slots, two unused, then the date as epoch
        // milliseconds and tariff_id, which is always written, and finally status in an int slot.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id3, explainText, __id4, summ, 0, null, 0, null,
                __id5, __id5 != 0 ? date.getTime() : 0, __ID_tariff_id, entity.tariff_id, 0, 0,
                __id2, __id2 != 0 ? status : 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.id = __assignedId;

        return __assignedId;
    }

    /**
     * Referenced as __CURSOR_FACTORY in BalanceHistoryItem_.
     */
    static final class Factory implements CursorFactory<BalanceHistoryItem> {

        @Override
        public Cursor<BalanceHistoryItem> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new BalanceHistoryItemCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

}
