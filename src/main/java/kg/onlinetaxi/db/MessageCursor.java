package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * A ObjectBox database cursor for {@link Message} entities.
 *
 * @see Transaction
 * @see BoxStore
 */
public final class MessageCursor extends Cursor<Message> {

    // { Constants

    private final static Message_.MessageIdGetter ID_GETTER = Message_.__ID_GETTER;

    private final static int __ID_siteId = Message_.siteId.id;
    private final static int __ID_message = Message_.message.id;
    private final static int __ID_fromAdmin = Message_.fromAdmin.id;
    private final static int __ID_createdAt = Message_.createdAt.id;
    private final static int __ID_read = Message_.read.id;

    // } Constants

    public MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Message_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Message entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the entity's properties; null values are passed with property id 0, so nothing is
     * written for them. The assigned id is stored in the entity and returned.
     */
    @Override
    public final long put(Message entity) {
        String message = entity.message;
        int __id3 = message != null ? __ID_message : 0;
        java.util.Date createdAt = entity.createdAt;
        int __id5 = createdAt != null ? __ID_createdAt : 0;
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id3, message, 0, null, 0, null, 0, null,
                __ID_siteId, entity.siteId, __id5, __id5 != 0 ? createdAt.getTime() : 0, __ID_fromAdmin, entity.fromAdmin ? 1 : 0,
                __ID_read, entity.read ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Message> {

        @Override
        public Cursor<Message> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MessageCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

}
