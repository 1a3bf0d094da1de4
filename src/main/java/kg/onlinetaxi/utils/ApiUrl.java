package kg.onlinetaxi.utils;

/**
 * The taxi server's addresses. Base_Url comes from the "taxi.base_url" setting (a system
 * property) and points at this machine unless set; every endpoint is built on it.
 */
public class ApiUrl {
    public static final String Base_Url = System.getProperty("taxi.base_url", "http://127.0.0.1:8089/");

    public static final String ON_REGISTRATION_API = Base_Url + "api/mobile/driver/registrations/register";
    public static final String UPDATE_DRIVER_CAR_API = Base_Url + "api/mobile/driver/registrations/update_photos";
    public static final String STATUS_API = Base_Url + "api/mobile/driver/statuses/update_status";
    public static final String DRIVER_SET_OFFLINE_STATUS_API = Base_Url + "api/mobile/driver/statuses/set_offline";
    public static final String CHECK_BALANCE_API = Base_Url + "api/mobile/driver/profile/check_balance";
    public static final String GET_BOARD_API = Base_Url + "api/mobile/ordering/orders/from_board";
    public static final String ORDER_ACCEPT_API = Base_Url + "api/mobile/ordering/orders/accept";
    public static final String ORDER_ADDITIONAL_ACCEPT_API = Base_Url + "api/mobile/ordering/orders/accept_additional";
    public static final String ON_RECOMMENDATION_API = Base_Url + "api/mobile/ordering/orders/recommend";
    public static final String ORDER_ON_PLACE = Base_Url + "api/mobile/ordering/orders/on_place";
    public static final String COMPLETE_ORDER = Base_Url + "api/mobile/ordering/orders/complete";
    /** The service's position report; the answer brings the orders offered and the driver's news. */
    public static final String DRIVER_POSITION_API = Base_Url + "api/mobile/driver/locations/update_position";
}
