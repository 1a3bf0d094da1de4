package retrofit;

/**
 * Told by MyApp's OkHttp client when a call is about to go out without a network.
 */
public interface InternetConnectionListener {
    void onInternetUnavailable();
}
