/*
 * Holds one offered order as plain strings. The eleven-argument constructor delegates to the
 * ten-argument one and then sets created_at, which otherwise stays empty. Most fields are private
 * and read through getters. created_at, route and fixed_price are public and accessed directly.
 * recommended is the only field with a setter.
 */
package kg.onlinetaxi.includes.model;

/**
 * An order offered to the driver, as stored in StudentsProvider's row. Coordinates are strings,
 * "-1" when the order has none; recommended is "1" once the driver has offered himself.
 */
public class AvailableOrder {
    private String order_id;
    private String telephone;
    private String address;
    private String longitude;
    private String latitude;
    private String user_type;
    private String client_id;
    private String tariff_id;
    /**
     * recommended is not a constructor argument, so every new order starts at "0" until
     * setRecommended changes it.
     */
    private String recommended = "0";
    /**
     * This stays "" when the ten-argument constructor is used directly.
     */
    public String created_at = "";
    public String route;
    public String fixed_price;

    public AvailableOrder(String order_id, String telephone, String address, String longitude, String latitude,
                          String user_type, String client_id, String tariff_id, String created_at, String route,
                          String fixed_price) {
        // this(...) must be the first statement, so created_at is assigned afterwards, replacing
        // the "" default with the given value.
        this(order_id, telephone, address, longitude, latitude, user_type, client_id, tariff_id, route, fixed_price);
        this.created_at = created_at;
    }

    /**
     * Every argument is stored as given, with no parsing or null checks, so the getters may return
     * null.
     */
    public AvailableOrder(String order_id, String telephone, String address, String longitude, String latitude,
                          String user_type, String client_id, String tariff_id, String route, String fixed_price) {
        this.order_id = order_id;
        this.telephone = telephone;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.user_type = user_type;
        this.client_id = client_id;
        this.tariff_id = tariff_id;
        this.route = route;
        this.fixed_price = fixed_price;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getAddress() {
        return address;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getUser_type() {
        return user_type;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getTariff_id() {
        return tariff_id;
    }

    public String getRecommended() {
        return recommended;
    }

    public void setRecommended(String recommended) {
        this.recommended = recommended;
    }
}
