/*
 * Describes the Tariff entity to ObjectBox: its database and entity names, entity id 2, one
 * Property per field, the id property and getter, and the factory for TariffCursor. TariffCursor
 * reads each Property's id to tag the values it writes, and the getters below hand out these same
 * static objects and constants.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Tariff". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Tariff_ implements EntityInfo<Tariff> {

    public final static String __DB_NAME = "Tariff";

    public final static int __ENTITY_ID = 2;

    public final static String __ENTITY_NAME = "Tariff";

    public final static Class<Tariff> __ENTITY_CLASS = Tariff.class;

    public final static CursorFactory<Tariff> __CURSOR_FACTORY = new TariffCursor.Factory();

    final static TariffIdGetter __ID_GETTER = new TariffIdGetter();

    /**
     * __INSTANCE must be created before the Property fields below, since static initializers run
     * in order and each Property takes it as owner.
     */
    public final static Tariff_ __INSTANCE = new Tariff_();

    /**
     * Arguments are owner, position, database property id, Java type and name; only the id
     * property passes true, marking it as the key.
     */
    public final static Property<Tariff> id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<Tariff> siteId = new Property(__INSTANCE, 1, 2, int.class, "siteId");
    public final static Property<Tariff> title = new Property(__INSTANCE, 2, 7, String.class, "title");
    public final static Property<Tariff> initial_price = new Property(__INSTANCE, 3, 3, double.class, "initial_price");
    public final static Property<Tariff> per_km_price = new Property(__INSTANCE, 4, 4, double.class, "per_km_price");
    public final static Property<Tariff> wait_min_price = new Property(__INSTANCE, 5, 8, double.class, "wait_min_price");
    public final static Property<Tariff> per_min_price = new Property(__INSTANCE, 6, 5, double.class, "per_min_price");
    public final static Property<Tariff> allowance = new Property(__INSTANCE, 7, 9, double.class, "allowance");
    public final static Property<Tariff> free_km = new Property(__INSTANCE, 8, 10, double.class, "free_km");
    public final static Property<Tariff> all_driver = new Property(__INSTANCE, 9, 11, boolean.class, "all_driver");

    /**
     * Listed in position order 0 to 9, matching the second Property argument.
     */
    public final static Property<Tariff>[] __ALL_PROPERTIES = new Property[]{
            id,
            siteId,
            title,
            initial_price,
            per_km_price,
            wait_min_price,
            per_min_price,
            allowance,
            free_km,
            all_driver
    };

    public final static Property<Tariff> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<Tariff>[] getAllProperties() {
        // Returns the shared static array itself, so every caller sees the same instance.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Tariff> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Tariff> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Tariff> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class TariffIdGetter implements IdGetter<Tariff> {
        @Override
        public long getId(Tariff object) {
            // Shared with TariffCursor through __ID_GETTER, so both read the same id field.
            return object.id;
        }
    }

    @Override
    public String getDbName() {
        // Repeats the literal in __DB_NAME, so changing the name means changing both places.
        return "Tariff";
    }

    @Override
    public int getEntityId() {
        // Same value as __ENTITY_ID, written out again.
        return 2;
    }

    @Override
    public String getEntityName() {
        return "Tariff";
    }

    @Override
    public Class<Tariff> getEntityClass() {
        return __ENTITY_CLASS;
    }
}
