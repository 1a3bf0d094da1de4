package kg.onlinetaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import kg.onlinetaxi.utils.ApiUrl;
import taxiserver.TaxiServer;

/** The server stand-in, a logged-in driver and waiting for the app's background work. */
public final class TestSupport {

    public static TaxiServer server() throws IOException {
        return TaxiServer.shared(ApiUrl.Base_Url);
    }

    /** A driver known to the server whose token the app has stored, past the welcome screen. */
    public static TaxiServer.Driver loggedInDriver(TaxiServer server) {
        TaxiServer.Driver driver = server.newDriver("0770123456", "secret");
        driver.name = "Иванов Иван";
        driver.token = "token-" + driver.id;
        prefs("auth_prefs").edit().putString("auth_token", driver.token).commit();
        prefs("city_prefs").edit().putString("city", "1").commit();
        return driver;
    }

    public static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
