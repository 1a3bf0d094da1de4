package kg.onlinetaxi.includes.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;

/**
 * A surcharge region: "add" adds sum to the fare, "fix" makes sum the fare, "fixed" keeps the
 * region's own price, "area_priced" charges area_km_price per km inside it, up to
 * area_priced_max_km.
 */
public class DoplataRegion {
    public String title;
    public String type;
    public String region_id;
    public int sum;
    public ArrayList<LatLng> points;
    public String comment;
    public double area_km_price;
    public double area_priced_max_km;

    public DoplataRegion(String title, String type, String region_id, int sum, ArrayList<LatLng> points,
                         String comment, double area_km_price, double area_priced_max_km) {
        this.title = title;
        this.type = type;
        this.region_id = region_id;
        this.sum = sum;
        this.points = points;
        this.comment = comment;
        this.area_km_price = area_km_price;
        this.area_priced_max_km = area_priced_max_km;
    }

    /**
     * The price the region adds: its per-km price for "area_priced", its sum otherwise.
     */
    public double getDoplataSumByType() {
        return "area_priced".equals(type) ? area_km_price : sum;
    }

    public boolean contains(LatLng point) {
        return points.size() > 2 && PolyUtil.containsLocation(point, points, false);
    }
}
