/*
 * Describes the BalanceHistoryItem entity to ObjectBox: its database and entity names, entity id
 * 4, its six properties with their ids, and the id getter and cursor factory that
 * BalanceHistoryItemCursor uses. The static Property fields also serve as query conditions, and
 * the interface methods return these same static instances.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "BalanceHistoryItem", with the entity and property ids of MyObjectBox. Can be used for
 * QueryBuilder and for referencing DB names.
 */
public final class BalanceHistoryItem_ implements EntityInfo<BalanceHistoryItem> {

    public final static String __DB_NAME = "BalanceHistoryItem";

    public final static int __ENTITY_ID = 4;

    public final static String __ENTITY_NAME = "BalanceHistoryItem";

    public final static Class<BalanceHistoryItem> __ENTITY_CLASS = BalanceHistoryItem.class;

    /**
     * ObjectBox calls this factory to create a BalanceHistoryItemCursor for each transaction.
     */
    public final static CursorFactory<BalanceHistoryItem> __CURSOR_FACTORY = new BalanceHistoryItemCursor.Factory();

    /**
     * Package-private, so that BalanceHistoryItemCursor.getId can reuse it.
     */
    final static BalanceHistoryItemIdGetter __ID_GETTER = new BalanceHistoryItemIdGetter();

    /**
     * __INSTANCE must be initialised before the Property fields below, since static fields
     * initialise in textual order and each property takes this instance.
     */
    public final static BalanceHistoryItem_ __INSTANCE = new BalanceHistoryItem_();

    /**
     * Arguments: the owning entity, the ordinal (its position in __ALL_PROPERTIES), the property
     * id that the cursor writes with, the type, the name, whether it is the id, and the database
     * name.
     */
    public final static Property<BalanceHistoryItem> id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * Stored as an int through StatusConverter, while the entity field holds a Status value.
     */
    public final static Property<BalanceHistoryItem> status = new Property(__INSTANCE, 1, 2, int.class, "status", false, "status", BalanceHistoryItem.StatusConverter.class, BalanceHistoryItem.Status.class);
    public final static Property<BalanceHistoryItem> explainText = new Property(__INSTANCE, 2, 3, String.class, "explainText");
    public final static Property<BalanceHistoryItem> summ = new Property(__INSTANCE, 3, 4, String.class, "summ");
    /**
     * The cursor writes this date as epoch milliseconds.
     */
    public final static Property<BalanceHistoryItem> date = new Property(__INSTANCE, 4, 5, java.util.Date.class, "date");
    public final static Property<BalanceHistoryItem> tariff_id = new Property(__INSTANCE, 5, 6, int.class, "tariff_id");

    /**
     * The order must follow the ordinals 0 to 5 given to each property above.
     */
    public final static Property<BalanceHistoryItem>[] __ALL_PROPERTIES = new Property[]{
            id,
            status,
            explainText,
            summ,
            date,
            tariff_id
    };

    public final static Property<BalanceHistoryItem> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<BalanceHistoryItem>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<BalanceHistoryItem> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<BalanceHistoryItem> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<BalanceHistoryItem> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class BalanceHistoryItemIdGetter implements IdGetter<BalanceHistoryItem> {
        @Override
        public long getId(BalanceHistoryItem object) {
            return object.id;
        }
    }

    @Override
    public String getDbName() {
        return "BalanceHistoryItem";
    }

    @Override
    public int getEntityId() {
        // Matches __ENTITY_ID.
        return 4;
    }

    @Override
    public String getEntityName() {
        return "BalanceHistoryItem";
    }

    @Override
    public Class<BalanceHistoryItem> getEntityClass() {
        return __ENTITY_CLASS;
    }
}
