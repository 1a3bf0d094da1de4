/*
 * Turns a ClientMessage into a single native put call for ObjectBox. The cursor caches each
 * property's model id from ClientMessage_. put reads the entity through its getters and sends all
 * values in one collect313311 call flagged as both first and complete. A null property is passed
 * with id 0, so it is skipped. The id the store assigns is written back into the entity and
 * returned. The nested Factory is the cursor factory that ClientMessage_ hands out, and ObjectBox
 * uses it to build this cursor for each transaction.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * A ObjectBox database cursor for {@link ClientMessage} entities.
 *
 * @see Transaction
 * @see BoxStore
 */
public final class ClientMessageCursor extends Cursor<ClientMessage> {

    // { Constants

    private final static ClientMessage_.ClientMessageIdGetter ID_GETTER = ClientMessage_.__ID_GETTER;

    /**
     * These are the model property ids, not positions in the property list: siteId is 2 and
     * createdAt is 7. put passes these ids to the native call.
     */
    private final static int __ID_siteId = ClientMessage_.siteId.id;
    private final static int __ID_message = ClientMessage_.message.id;
    private final static int __ID_mtype = ClientMessage_.mtype.id;
    private final static int __ID_driverRead = ClientMessage_.driverRead.id;
    private final static int __ID_clientRead = ClientMessage_.clientRead.id;
    private final static int __ID_createdAt = ClientMessage_.createdAt.id;

    // } Constants

    public ClientMessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ClientMessage_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(ClientMessage entity) {
        // Goes through ClientMessage_'s getter, so an entity whose id is still null reports 0.
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the entity's properties; null values are passed with property id 0, so nothing is
     * written for them. The assigned id is stored in the entity and returned.
     */
    @Override
    public final long put(ClientMessage entity) {
        String message = entity.getMessage();
        // Each nullable value is paired with its property id, or with 0 when the value is null.
        // The same check later decides whether a real value or a placeholder 0 is sent.
        int __id3 = message != null ? __ID_message : 0;
        String mtype = entity.getMtype();
        int __id4 = mtype != null ? __ID_mtype : 0;
        Long siteId = entity.getSiteId();
        int __id2 = siteId != null ? __ID_siteId : 0;
        java.util.Date createdAt = entity.getCreatedAt();
        int __id7 = createdAt != null ? __ID_createdAt : 0;
        Long id = entity.getId();
        // Values go in as (property id, value) pairs, in the slot order collect313311 takes.
        // Unused slots carry id 0. The date is sent as epoch milliseconds and the booleans as 1 or
        // 0. For example, a message with a null siteId sends id 0 with value 0, so siteId is not
        // stored. A null entity id becomes key 0, and the store then assigns a new id.
        long __assignedId = collect313311(cursor, id != null ? id : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id3, message, __id4, mtype, 0, null, 0, null,
                __id2, __id2 != 0 ? siteId : 0, __id7, __id7 != 0 ? createdAt.getTime() : 0, __ID_driverRead, entity.getDriverRead() ? 1 : 0,
                __ID_clientRead, entity.getClientRead() ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Once the id is written back, a later put of the same object sends that id as its key
        // instead of 0.
        entity.setId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<ClientMessage> {

        @Override
        public Cursor<ClientMessage> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ClientMessageCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

}
