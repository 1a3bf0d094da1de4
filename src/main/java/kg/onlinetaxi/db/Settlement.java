package kg.onlinetaxi.db;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Unique;

/**
 * A town or region the server serves; points is the JSON array of {lat, lon} that bounds it.
 */
@Entity
public class Settlement {
    @Id
    public Long id;
    @Unique
    public int siteId;
    public String title;
    public String points;

    public Settlement() {
    }

    /**
     * Used by ObjectBox when loading: the model has no no-arg constructor flag for this entity,
     * so it passes every property in model order.
     */
    public Settlement(Long id, int siteId, String title, String points) {
        this.id = id;
        this.siteId = siteId;
        this.title = title;
        this.points = points;
    }
}
