/*
 * Describes the Message entity to ObjectBox with entity id 5. It holds the Property objects that
 * MessageCursor reads model ids from, the id getter and the cursor factory. All members are static
 * singletons returned by the interface getters. __INSTANCE is declared before the Property fields,
 * because each field takes it as its entity during static initialization. Unlike the other
 * entities, the id here is a primitive long.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Message", with the entity and property ids of MyObjectBox. Can be used for
 * QueryBuilder and for referencing DB names.
 */
public final class Message_ implements EntityInfo<Message> {

    public final static String __DB_NAME = "Message";

    public final static int __ENTITY_ID = 5;

    public final static String __ENTITY_NAME = "Message";

    public final static Class<Message> __ENTITY_CLASS = Message.class;

    public final static CursorFactory<Message> __CURSOR_FACTORY = new MessageCursor.Factory();

    final static MessageIdGetter __ID_GETTER = new MessageIdGetter();

    public final static Message_ __INSTANCE = new Message_();

    /**
     * The id property is declared with type long.class to match the primitive field. Because of
     * that, the getter below has no null case.
     */
    public final static Property<Message> id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * siteId has model id 7 although it sits at index 1. MessageCursor and queries use the model
     * id, so the index and the id must not be confused. The other properties keep index plus one,
     * for example read is index 5 and id 6.
     */
    public final static Property<Message> siteId = new Property(__INSTANCE, 1, 7, long.class, "siteId");
    public final static Property<Message> message = new Property(__INSTANCE, 2, 3, String.class, "message");
    public final static Property<Message> fromAdmin = new Property(__INSTANCE, 3, 4, boolean.class, "fromAdmin");
    public final static Property<Message> createdAt = new Property(__INSTANCE, 4, 5, java.util.Date.class, "createdAt");
    public final static Property<Message> read = new Property(__INSTANCE, 5, 6, boolean.class, "read");

    /**
     * This order follows the indices passed above, and getAllProperties returns this very array.
     */
    public final static Property<Message>[] __ALL_PROPERTIES = new Property[]{
            id,
            siteId,
            message,
            fromAdmin,
            createdAt,
            read
    };

    public final static Property<Message> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<Message>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Message> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Message> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Message> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the primitive field directly, with no null check, unlike the Long-id entities.
     */
    static final class MessageIdGetter implements IdGetter<Message> {
        @Override
        public long getId(Message object) {
            return object.id;
        }
    }

    /**
     * These literal values repeat __DB_NAME, __ENTITY_ID and __ENTITY_NAME, so the two sets must
     * change together.
     */
    @Override
    public String getDbName() {
        return "Message";
    }

    @Override
    public int getEntityId() {
        return 5;
    }

    @Override
    public String getEntityName() {
        return "Message";
    }

    @Override
    public Class<Message> getEntityClass() {
        return __ENTITY_CLASS;
    }
}
