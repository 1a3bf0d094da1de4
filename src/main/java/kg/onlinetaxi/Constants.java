/*
 * Fixed app-wide values: fare figures, a distance limit, free waiting minutes, a map default, two
 * string values, a check switch, the one city with its centre point and an office point.
 */
package kg.onlinetaxi;

import com.google.android.gms.maps.model.LatLng;

public class Constants {
    /**
     * INITIAL_PRICE, FOR_KM and WAIT_PRICE hold the same 35, 12 and 3 that Tariff uses as its
     * field defaults.
     */
    public static final int INITIAL_PRICE = 35;
    public static final int FOR_KM = 12;
    public static final int BOARD_INITIAL_PRICE = 35;
    public static final int BOARD_FOR_KM = 12;
    public static final int WAIT_PRICE = 3;
    public static final int ON_PLACEABLE_DISTANCE_LIMIT = 350;    // Расстояние между точкой старта и мной при добавлении заказа
    public static final int FREE_WAITING_MINUTES = 5;
    public static final int DEFAULT_2GIS = 0;
    public static String ENCODED_VALUE_1 = "6148523063446f764c7a45324e7934784e7a49754e5467754d6a49344c773d3d";
    public static final String ENCODED_VALUE_2 = "6148523063446f764c7a45334f4334784d6a67754d5459314c6a49784d79383d";
    public static final boolean PROVERKA = false;
    /////Ниже введите названия городов и точки их центров
    public static final String[] CITIES = new String[]{"Такси"};
    /**
     * Holds one point with the same coordinates as OFFICE_LAT_LNG, matching the single entry in
     * CITIES.
     */
    public static final LatLng citiesLocations[] = new LatLng[]{
            new LatLng(40.257096, 72.133798),
    };
    public static final LatLng OFFICE_LAT_LNG = new LatLng(40.257096, 72.133798);
    /**
     * Derived from PROVERKA when the class loads, so with PROVERKA false it starts as true; it is
     * not final and can be reassigned later.
     */
    public static boolean SHOW_MAP_INSTEAD_REGISTRATION = !PROVERKA;
}
