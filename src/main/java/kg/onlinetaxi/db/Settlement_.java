/*
 * Describes the Settlement entity to ObjectBox with entity id 8. It holds the Property objects
 * that SettlementCursor reads model ids from, the id getter and the cursor factory. All members
 * are static singletons that the interface getters return unchanged. __INSTANCE is declared before
 * the Property fields so that each one receives a non-null entity during static initialization.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Settlement", with the entity and property ids of MyObjectBox. Can be used for
 * QueryBuilder and for referencing DB names.
 */
public final class Settlement_ implements EntityInfo<Settlement> {

    public final static String __DB_NAME = "Settlement";

    public final static int __ENTITY_ID = 8;

    public final static String __ENTITY_NAME = "Settlement";

    public final static Class<Settlement> __ENTITY_CLASS = Settlement.class;

    public final static CursorFactory<Settlement> __CURSOR_FACTORY = new SettlementCursor.Factory();

    final static SettlementIdGetter __ID_GETTER = new SettlementIdGetter();

    public final static Settlement_ __INSTANCE = new Settlement_();

    public final static Property<Settlement> id = new Property(__INSTANCE, 0, 1, Long.class, "id", true, "id");
    /**
     * siteId has model id 4 but index 1, while title and points have model ids 2 and 3 at indices
     * 2 and 3. SettlementCursor sends the model id, so mixing up index and id would write values
     * to the wrong property.
     */
    public final static Property<Settlement> siteId = new Property(__INSTANCE, 1, 4, int.class, "siteId");
    public final static Property<Settlement> title = new Property(__INSTANCE, 2, 2, String.class, "title");
    public final static Property<Settlement> points = new Property(__INSTANCE, 3, 3, String.class, "points");

    /**
     * The order matches the indices above, and getAllProperties returns this same array.
     */
    public final static Property<Settlement>[] __ALL_PROPERTIES = new Property[]{
            id,
            siteId,
            title,
            points
    };

    public final static Property<Settlement> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<Settlement>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Settlement> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Settlement> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Settlement> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * A null Long id is reported as 0, the same key SettlementCursor passes for an entity that has
     * no id yet.
     */
    static final class SettlementIdGetter implements IdGetter<Settlement> {
        @Override
        public long getId(Settlement object) {
            return object.id != null ? object.id : 0;
        }
    }

    /**
     * These literals copy __DB_NAME, __ENTITY_ID and __ENTITY_NAME, so changing one means changing
     * the other.
     */
    @Override
    public String getDbName() {
        return "Settlement";
    }

    @Override
    public int getEntityId() {
        return 8;
    }

    @Override
    public String getEntityName() {
        return "Settlement";
    }

    @Override
    public Class<Settlement> getEntityClass() {
        return __ENTITY_CLASS;
    }
}
