/*
 * ObjectBox entity for one fare tariff tied to a site id: start price, per-km, waiting and
 * per-minute rates, an allowance, free kilometres and a switch for all drivers.
 */
package kg.onlinetaxi.db;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class Tariff {
    /**
     * Left at 0 for a new tariff; ObjectBox assigns the id when the object is first put.
     */
    @Id
    public
    long id;
    public int siteId;
    public String title;
    public double initial_price = 35;
    public double per_km_price = 12;
    public double wait_min_price = 3;
    /**
     * per_min_price, allowance and free_km start at 0, so a tariff built with the empty
     * constructor adds nothing for them.
     */
    public double per_min_price = 0;
    public double allowance = 0;
    public double free_km = 0;
    public boolean all_driver = false;

    public Tariff() {

    }

    /**
     * Leaves all_driver at false; the nine-argument form below sets it.
     */
    public Tariff(int siteId, String title, double initial_price, double per_km_price, double wait_min_price, double per_min_price, double allowance, double free_km) {
        this.siteId = siteId;
        this.title = title;
        this.initial_price = initial_price;
        this.per_km_price = per_km_price;
        this.wait_min_price = wait_min_price;
        this.per_min_price = per_min_price;
        this.allowance = allowance;
        this.free_km = free_km;

    }
    public Tariff(int siteId, String title, double initial_price, double per_km_price, double wait_min_price, double per_min_price, double allowance, double free_km, boolean all_driver) {
        this.siteId = siteId;
        this.title = title;
        this.initial_price = initial_price;
        this.per_km_price = per_km_price;
        this.wait_min_price = wait_min_price;
        this.per_min_price = per_min_price;
        this.allowance = allowance;
        this.free_km = free_km;
        this.all_driver = all_driver;

    }
}
