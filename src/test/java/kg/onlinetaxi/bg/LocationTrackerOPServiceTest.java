package kg.onlinetaxi.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.login.UpdateAppActivity;
import kg.onlinetaxi.main.AvailableOrdersActivity;
import kg.onlinetaxi.main.NewOrderActivity;
import kg.onlinetaxi.utils.MyApp;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerOPServiceTest {
    private Application app;
    private SharedPreferences order;
    /**
     * Fix timestamps start here and advance 10 000 ms per fix, so successive fixes are always 10 s
     * apart and in order.
     */
    private long time = 1_000_000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted before any service is built in these tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        order = TestSupport.prefs("order_save_preferences");
    }

    private LocationTrackerOPService start(String action, int waitingSeconds) {
        LocationTrackerOPService service = Robolectric.buildService(LocationTrackerOPService.class).create().get();
        // onStartCommand is called directly with the action and the waitingSeconds extra, so each
        // test chooses the command; the start id is 1.
        service.onStartCommand(new Intent(action).putExtra("waitingSeconds", waitingSeconds), 0, 1);
        return service;
    }

    private void fix(double lat, double lon, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setTime(time += 10_000);
        // After the fix is simulated, the main looper is idled so the delivery of the location
        // runs before the test goes on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void orderWithTariff(double initial, double perKm, double waitMin, double perMin, double freeKm) {
        ((MyApp) app).boxStore.boxFor(Tariff.class).put(new Tariff(7, "Эконом", initial, perKm, waitMin, perMin, 0, freeKm));
        // customer_id and order_tariff_id 7 mark an order in progress priced by the tariff just
        // stored.
        order.edit().putString("customer_id", "5").putInt("order_tariff_id", 7).commit();
    }

    @Test
    public void aTripIsPricedByItsTariff() {
        // Start price 50, 10 per km beyond 1 free km, 4 wait minutes, 1 per minute of trip.
        orderWithTariff(50, 10, 4, 1, 1);
        start("start_order", 0);
        fix(40.20, 72.10, 10);
        fix(40.21, 72.10, 10);
        // The three fixes lie on one meridian, each about 1.11 km apart, so their summed legs
        // equal the straight distance from first to last, about 2.22 km.
        fix(40.22, 72.10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));

        float[] metres = new float[1];
        Location.distanceBetween(40.20, 72.10, 40.22, 72.10, metres);
        double km = metres[0] / 1000.0;
        assertEquals(km, order.getFloat("total_distance", 0), 0.001);
        assertEquals(120, order.getInt("orderTimeInSeconds", 0));
        // Trace: 50 + (2.22 - 1) * 10 + 2 minutes * 1 is about 64.2, which rounds to 64.
        assertEquals(Math.round(50 + (km - 1) * 10 + 2 * 1), order.getInt("total_price", 0));
        // For this order the test expects total_price_or_fix to hold the same value as
        // total_price.
        assertEquals(order.getInt("total_price", 0), order.getInt("total_price_or_fix", 0));
    }

    @Test
    public void waitingIsChargedBeyondTheFreeMinutesAndEndsWhenTheCarMoves() {
        orderWithTariff(50, 10, 4, 0, 0);
        // The order starts with 240 seconds of waiting already counted.
        LocationTrackerOPService service = start("start_order", 4 * 60);
        fix(40.20, 72.10, 0);
        service.onStartCommand(new Intent("start_waiting"), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // 240 carried in plus 59 s idled gives 299, and the price is still the start price 50.
        assertEquals(299, order.getInt("waitingTimeInSeconds", 0));
        assertEquals(50, order.getInt("total_price", 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After 61 more seconds waiting reaches 360 s and the price rises by 4.
        assertEquals(50 + 4, order.getInt("total_price", 0));

        // A fix with speed 12 at a new longitude is movement, and it must end the waiting.
        fix(40.20, 72.11, 12);
        // The default is true, so the check also fails if the service removed the flag instead of
        // clearing it.
        assertFalse(order.getBoolean("isWaiting", true));
    }

    @Test
    public void aSurchargeRegionEnteredIsFollowed() {
        orderWithTariff(50, 10, 4, 0, 0);
        // One surcharge region as stored JSON: a rectangle from latitude 40.25 to 40.30 and
        // longitude 72.05 to 72.15, with its points as an escaped JSON string inside.
        TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia_doplataPrefs").edit().putStringSet("doplata_regions_strings",
                Collections.singleton("{\"title\":\"Аэропорт\",\"type\":\"add\",\"region_id\":\"r1\",\"sum\":50,"
                        + "\"points\":\"[{\\\"lat\\\":40.25,\\\"lon\\\":72.05},{\\\"lat\\\":40.25,\\\"lon\\\":72.15},"
                        + "{\\\"lat\\\":40.30,\\\"lon\\\":72.15},{\\\"lat\\\":40.30,\\\"lon\\\":72.05}]\"}")).commit();
        start("start_order", 0);
        fix(40.20, 72.10, 10);
        // 40.27, 72.10 lies inside the rectangle, so r1 becomes the current region.
        fix(40.27, 72.10, 10);
        assertEquals("r1", order.getString("current_doplata_region_id", "none"));
        fix(40.20, 72.10, 10);
        assertEquals("none", order.getString("current_doplata_region_id", "none"));
        // Leaving the region clears the current id, but the highest region reached stays r1.
        assertEquals("r1", order.getString("HIGHEST_DOPLATA_REGION_ID", "none"));
    }

    @Test
    public void anOfferedOrderIsListedAndPoppedUpOnlyForAFreeOnlineDriver() throws Exception {
        TaxiServer server = TestSupport.server();
        TaxiServer.Driver driver = TestSupport.loggedInDriver(server);
        // Status "12" on both server and app, with no current order, is what the test name calls a
        // free online driver.
        driver.status = "12";
        TaxiServer.Order offered = server.newOrder();
        offered.address = "ул. Ленина 1";
        offered.lat = 40.201;
        offered.lon = 72.101;
        TaxiServer.Order alsoOffered = server.newOrder();
        alsoOffered.lat = 40.2015;
        alsoOffered.lon = 72.1015;
        SharedPreferences status = TestSupport.prefs("status_prefs");
        status.edit().putString("status", "12").commit();

        start(null, 0);
        fix(40.20, 72.10, 0);
        // Advancing the clock 10 s lets the timed position report go out; waitFor then lets the
        // answer fill the provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor(() -> rows() == 2);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(NewOrderActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(String.valueOf(offered.id), popup.getStringExtra("customer_id"));
        assertEquals("ул. Ленина 1", popup.getStringExtra("address"));
        // Two orders were offered, yet only one popup opened: the one for the order added first.
        assertNull(shadowOf(app).getNextStartedActivity());

        TaxiServer.Order second = server.newOrder();
        second.lat = 40.202;
        second.lon = 72.102;
        // With the app's status changed to "0", the third order is still listed but no popup
        // opens.
        status.edit().putString("status", "0").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor(() -> rows() == 3);
        assertNull(shadowOf(app).getNextStartedActivity());

        offered.status = "accepted";
        driver.currentOrderId = offered.id;
        TaxiServer.Order third = server.newOrder();
        third.lat = 40.203;
        third.lon = 72.103;
        status.edit().putString("status", "12").commit();
        order.edit().putString("customer_id", String.valueOf(offered.id)).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Once the driver holds the offered order, it drops out of the list while the new one is
        // added, so the count stays 3.
        TestSupport.waitFor(() -> rows() == 3 && !ids().contains(String.valueOf(offered.id)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newsFromTheServerAreStoredAndAnnounced() throws Exception {
        TaxiServer server = TestSupport.server();
        TaxiServer.Driver driver = TestSupport.loggedInDriver(server);
        driver.status = "12";
        // The server announces version 118 and an order skip time of 20, which the answer should
        // carry into the app.
        server.newVersion = 118;
        server.orderSkipTime = 20;
        start(null, 0);
        fix(40.20, 72.10, 0);
        com.google.gson.JsonObject message = new com.google.gson.JsonObject();
        message.addProperty("id", 77);
        message.addProperty("message", "Добрый день");
        message.addProperty("from_admin", true);
        message.addProperty("read", false);
        message.addProperty("created_at", "2026-12-17T08:00:00.000");
        // The support message is added after the first fix, so it arrives with a later report.
        driver.support.add(message);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor(() -> ((MyApp) app).boxStore.boxFor(kg.onlinetaxi.db.Message.class).count() == 1);
        boolean announced = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) announced |= "new_message".equals(sent.getAction());
        assertTrue(announced);
        assertTrue(((MyApp) app).boxStore.boxFor(Tariff.class).count() >= 2);
        assertTrue(TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia_app_prefs").getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false));
        assertEquals(20, TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia").getInt("order_skip_time", 0));
        AvailableOrdersActivity list = Robolectric.buildActivity(AvailableOrdersActivity.class).setup().get();
        // With a newer version announced, opening the order list sends the driver to the update
        // screen.
        assertEquals(UpdateAppActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    private int rows() {
        return ids().size();
    }

    private java.util.List<String> ids() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        // Collects the order_id column of every row the orders provider holds.
        try (Cursor c = app.getContentResolver().query(StudentsProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getString(c.getColumnIndex("order_id")));
        }
        return ids;
    }

    @Test
    public void theReceiversRestartTheServiceOnlyUnderTheirConditions() {
        new RestartOrderProcessReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without a stored token the boot receiver starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        TestSupport.prefs("auth_prefs").edit().putString("auth_token", "t").commit();
        new RestartOrderProcessReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A token alone is still not enough; there must be an order in progress.
        assertNull(shadowOf(app).getNextStartedService());

        order.edit().putString("customer_id", "5").commit();
        new RestartOrderProcessReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LocationTrackerOPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A trip already 300 s and 2 km long, which the restarted service must continue.
        order.edit().putInt("order_status", 4).putInt("orderTimeInSeconds", 300).putFloat("total_distance", 2f).commit();
        new RestartServerPositionReceiver().onReceive(app, new Intent(LocationTrackerOPService.RESTART_ACTION));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackerOPService.class.getName(), restart.getComponent().getClassName());
        // The service is built from the receiver's own intent, so it starts exactly as the restart
        // would.
        Robolectric.buildService(LocationTrackerOPService.class, restart).create().startCommand(0, 1);
        fix(40.20, 72.10, 10);
        fix(40.21, 72.10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        float[] metres = new float[1];
        Location.distanceBetween(40.20, 72.10, 40.21, 72.10, metres);
        // 300 s restored plus 10 s idled gives 310, and the distance adds the single leg of about
        // 1.11 km to the stored 2.
        assertEquals(310, order.getInt("orderTimeInSeconds", 0));
        assertEquals(2 + metres[0] / 1000.0, order.getFloat("total_distance", 0), 0.001);
    }
}
