/*
 * ObjectBox entity for one chat message tied to a site id, with the sender side, text, time and
 * read flag.
 */
package kg.onlinetaxi.db;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public class Message {
    @Id
    public
    long id;
    public long siteId;
    public boolean fromAdmin = false;
    public String message;
    /**
     * Defaults to the moment of construction; both argument constructors overwrite it with the
     * given date, which may be null.
     */
    public Date createdAt = new Date();
    public boolean read = false;

    public Message() {

    }

    /**
     * Leaves read false; the five-argument form sets a stored read state.
     */
    public Message(long siteId, String message, boolean fromAdmin, Date createdAt) {
        this.siteId = siteId;
        this.message = message;
        this.fromAdmin = fromAdmin;
        this.createdAt = createdAt;
    }

    public Message(long siteId, String message, boolean fromAdmin, Date createdAt, boolean read) {
        this.siteId = siteId;
        this.message = message;
        this.fromAdmin = fromAdmin;
        this.createdAt = createdAt;
        this.read = read;
    }
}
