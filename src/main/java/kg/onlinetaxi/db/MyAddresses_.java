/*
 * Describes the MyAddresses entity to ObjectBox with entity id 6. It holds the Property objects
 * for id, title, lat and lon, whose model ids are 1 to 4, along with the id getter and the cursor
 * factory that builds MyAddressesCursor. Everything is a static singleton returned by the
 * interface getters. __INSTANCE has to be initialized before the Property fields that receive it.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "MyAddresses", with the entity and property ids of MyObjectBox. Can be used for
 * QueryBuilder and for referencing DB names.
 */
public final class MyAddresses_ implements EntityInfo<MyAddresses> {

    public final static String __DB_NAME = "MyAddresses";

    public final static int __ENTITY_ID = 6;

    public final static String __ENTITY_NAME = "MyAddresses";

    public final static Class<MyAddresses> __ENTITY_CLASS = MyAddresses.class;

    public final static CursorFactory<MyAddresses> __CURSOR_FACTORY = new MyAddressesCursor.Factory();

    final static MyAddressesIdGetter __ID_GETTER = new MyAddressesIdGetter();

    public final static MyAddresses_ __INSTANCE = new MyAddresses_();

    /**
     * The id is a nullable Long, flagged as the id property with db name "id". Its model id, 1, is
     * one more than its index, and the same holds for title, lat and lon.
     */
    public final static Property<MyAddresses> id = new Property(__INSTANCE, 0, 1, Long.class, "id", true, "id");
    public final static Property<MyAddresses> title = new Property(__INSTANCE, 1, 2, String.class, "title");
    public final static Property<MyAddresses> lat = new Property(__INSTANCE, 2, 3, double.class, "lat");
    public final static Property<MyAddresses> lon = new Property(__INSTANCE, 3, 4, double.class, "lon");

    /**
     * Must stay in index order; getAllProperties hands out this same array.
     */
    public final static Property<MyAddresses>[] __ALL_PROPERTIES = new Property[]{
            id,
            title,
            lat,
            lon
    };

    public final static Property<MyAddresses> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<MyAddresses>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MyAddresses> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MyAddresses> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MyAddresses> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * A null id, for example on a freshly constructed MyAddresses, is reported as 0.
     */
    static final class MyAddressesIdGetter implements IdGetter<MyAddresses> {
        @Override
        public long getId(MyAddresses object) {
            return object.id != null ? object.id : 0;
        }
    }

    /**
     * These literals duplicate __DB_NAME, __ENTITY_ID and __ENTITY_NAME, so keep them in step.
     */
    @Override
    public String getDbName() {
        return "MyAddresses";
    }

    @Override
    public int getEntityId() {
        return 6;
    }

    @Override
    public String getEntityName() {
        return "MyAddresses";
    }

    @Override
    public Class<MyAddresses> getEntityClass() {
        return __ENTITY_CLASS;
    }
}
