/*
 * Describes the ClientMessage entity to ObjectBox: its name, entity id 7, the Property objects
 * used by queries and by ClientMessageCursor, the id getter and the cursor factory. All of these
 * are static singletons that the interface getters simply return. getDbName, getEntityId and
 * getEntityName repeat the constants as literals. Declaration order matters in static
 * initialization: __INSTANCE must be created before the Property fields that take it as their
 * entity.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ClientMessage", with the entity and property ids of MyObjectBox. Can be used for
 * QueryBuilder and for referencing DB names.
 */
public final class ClientMessage_ implements EntityInfo<ClientMessage> {

    public final static String __DB_NAME = "ClientMessage";

    public final static int __ENTITY_ID = 7;

    public final static String __ENTITY_NAME = "ClientMessage";

    public final static Class<ClientMessage> __ENTITY_CLASS = ClientMessage.class;

    public final static CursorFactory<ClientMessage> __CURSOR_FACTORY = new ClientMessageCursor.Factory();

    final static ClientMessageIdGetter __ID_GETTER = new ClientMessageIdGetter();

    public final static ClientMessage_ __INSTANCE = new ClientMessage_();

    /**
     * Each Property takes the entity, its index in __ALL_PROPERTIES, its model property id, its
     * type and its name. id is also flagged as the id property, with db name "id". In this entity
     * the model id is always the index plus one, so createdAt is index 6 and id 7.
     */
    public final static Property<ClientMessage> id = new Property(__INSTANCE, 0, 1, Long.class, "id", true, "id");
    public final static Property<ClientMessage> siteId = new Property(__INSTANCE, 1, 2, Long.class, "siteId");
    public final static Property<ClientMessage> message = new Property(__INSTANCE, 2, 3, String.class, "message");
    public final static Property<ClientMessage> mtype = new Property(__INSTANCE, 3, 4, String.class, "mtype");
    public final static Property<ClientMessage> driverRead = new Property(__INSTANCE, 4, 5, boolean.class, "driverRead");
    public final static Property<ClientMessage> clientRead = new Property(__INSTANCE, 5, 6, boolean.class, "clientRead");
    public final static Property<ClientMessage> createdAt = new Property(__INSTANCE, 6, 7, java.util.Date.class, "createdAt");

    /**
     * The order here must match the indices given above. getAllProperties returns this same array,
     * not a copy.
     */
    public final static Property<ClientMessage>[] __ALL_PROPERTIES = new Property[]{
            id,
            siteId,
            message,
            mtype,
            driverRead,
            clientRead,
            createdAt
    };

    public final static Property<ClientMessage> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<ClientMessage>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ClientMessage> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<ClientMessage> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ClientMessage> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Maps a null id to 0. ClientMessageCursor relies on this getter to report the id.
     */
    static final class ClientMessageIdGetter implements IdGetter<ClientMessage> {
        @Override
        public long getId(ClientMessage object) {
            Long id = object.getId();
            return id != null ? id : 0;
        }
    }

    /**
     * These literals copy __DB_NAME, __ENTITY_ID and __ENTITY_NAME. Renaming the entity or
     * changing its id means updating both places.
     */
    @Override
    public String getDbName() {
        return "ClientMessage";
    }

    @Override
    public int getEntityId() {
        return 7;
    }

    @Override
    public String getEntityName() {
        return "ClientMessage";
    }

    @Override
    public Class<ClientMessage> getEntityClass() {
        return __ENTITY_CLASS;
    }
}
