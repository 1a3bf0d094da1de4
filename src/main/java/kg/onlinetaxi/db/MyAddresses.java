package kg.onlinetaxi.db;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A point B the driver saved.
 */
@Entity
public class MyAddresses {
    @Id
    public Long id;
    public String title;
    public double lat;
    public double lon;

    public MyAddresses() {
    }

    /**
     * Used by ObjectBox when loading: the model has no no-arg constructor flag for this entity,
     * so it passes every property in model order.
     */
    public MyAddresses(Long id, String title, double lat, double lon) {
        this.id = id;
        this.title = title;
        this.lat = lat;
        this.lon = lon;
    }
}
