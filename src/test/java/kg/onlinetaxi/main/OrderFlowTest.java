/*
 * Follows an accepted order from arrival through the trip to the summary screens, against the
 * TaxiServer from TestSupport. setUp creates an order at 40.25, 72.13 accepted by the logged-in
 * driver and mirrors it into order_save_preferences. Each test then sets order_status (2 with the
 * accept screen, 3 with the in-place screen, 4 with the trip screen) and a location through at
 * before building its screen. finishTrip drives a trip to the server's "completed", setUp2 swaps
 * in a new order so one test can finish several trips, and the assertions read both the server's
 * order record and the local prefs.
 */
package kg.onlinetaxi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.bg.LocationTrackerOPService;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.main.accept.InPlaceActivity;
import kg.onlinetaxi.main.accept.OrderAcceptActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.MyApp;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
    private TaxiServer server;
    private TaxiServer.Driver driver;
    /**
     * The order the current test acts on; setUp2 replaces it with a fresh one.
     */
    private TaxiServer.Order order;
    /**
     * order_save_preferences, the store where the screens keep the current order's fields and
     * status.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = TestSupport.server();
        driver = TestSupport.loggedInDriver(server);
        order = server.newOrder();
        order.address = "ул. Ленина 1";
        order.lat = 40.25;
        order.lon = 72.13;
        order.status = "accepted";
        order.driverId = driver.id;
        driver.currentOrderId = order.id;
        prefs = TestSupport.prefs("order_save_preferences");
        prefs.edit().putString("customer_id", String.valueOf(order.id)).putString("address", order.address)
                .putString("telephone", "0700123456").putString("latitude", "40.25").putString("longitude", "72.13")
                .putString("user_type", "0").commit();
    }

    /**
     * Saves a gps fix stamped with the current time into my_last_location_prefs, under the same
     * keys the other tests seed.
     */
    private void at(double lat, double lon) {
        TestSupport.prefs("my_last_location_prefs").edit().putFloat("lastLocation_lat", (float) lat)
                .putFloat("lastLocation_lng", (float) lon).putLong("lastLocation_time", System.currentTimeMillis())
                .putString("last_location_provider", "gps").commit();
    }

    /**
     * Returns the first explicit intent the activity started, skipping implicit ones; returns null
     * when none is left.
     */
    private Intent next(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /**
     * At 40.26 the driver is 0.01° (about 1.1 km) north of the order, so in-place is refused with
     * the too-far dialog and the server keeps "accepted". A fix at 40.2505, 72.1301, about 60 m
     * off, is accepted: order_status becomes 3, the server reads "on_place" and InPlaceActivity
     * opens. The accept screen started 600 000 ms (10 min) earlier, yet the waiting clock starts
     * at zero.
     */
    @Test
    public void inPlaceIsRefusedWhenFarAndAcceptedWithinTheLimit() {
        at(40.26, 72.13);
        Intent accepted = new Intent(RuntimeEnvironment.getApplication(), OrderAcceptActivity.class)
                .putExtra("start_page_order_time", System.currentTimeMillis() - 600_000);
        OrderAcceptActivity accept = Robolectric.buildActivity(OrderAcceptActivity.class, accepted).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        accept.findViewById(R.id.inplace).performClick();
        assertEquals(accept.getString(R.string.you_re_too_far), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("accepted", order.status);

        // Delivered through the shadow LocationManager, unlike at, which only rewrites the saved
        // prefs.
        Location near = new Location(LocationManager.GPS_PROVIDER);
        near.setLatitude(40.2505);
        near.setLongitude(72.1301);
        shadowOf((LocationManager) accept.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(near);
        shadowOf(Looper.getMainLooper()).idle();
        accept.findViewById(R.id.inplace).performClick();
        TestSupport.waitFor(() -> prefs.getInt("order_status", 0) == 3);
        assertEquals("on_place", order.status);
        Intent inPlace = next(accept);
        assertEquals(InPlaceActivity.class.getName(), inPlace.getComponent().getClassName());
        InPlaceActivity waiting = Robolectric.buildActivity(InPlaceActivity.class, inPlace).setup().get();
        assertEquals("00:00:00", ((TextView) waiting.findViewById(R.id.time)).getText().toString());
    }

    /**
     * A start time 90 000 ms ago gives "00:01:30" on the clock and waitingSeconds 90 on the trip
     * intent; starting the trip sets order_status 4.
     */
    @Test
    public void theTripStartsFromThePlaceWithTheWaitingTime() {
        // the screen recreated from the accept screen's intent, which carries no start
        prefs.edit().putInt("order_status", 3).putLong("start_page_order_time", System.currentTimeMillis() - 90_000).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InPlaceActivity.class);
        InPlaceActivity inPlace = Robolectric.buildActivity(InPlaceActivity.class, intent).setup().get();
        assertEquals("00:01:30", ((TextView) inPlace.findViewById(R.id.time)).getText().toString());
        inPlace.findViewById(R.id.start_trip).performClick();
        assertEquals(4, prefs.getInt("order_status", 0));
        Intent trip = next(inPlace);
        assertEquals(OrderProcessActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(90, trip.getIntExtra("waitingSeconds", 0));
    }

    /** Runs a trip priced 320 by the meter to its finish and answers the confirmations. */
    private Intent finishTrip(int confirmations) {
        // Seeded trip state: status 4, meter 320, total_price_or_fix 300, 5.5 km and 600 s. The
        // trip screen idles 1 s before finish is pressed.
        prefs.edit().putInt("order_status", 4).putInt("total_price", 320).putInt("total_price_or_fix", 300)
                .putFloat("total_distance", 5.5f).putInt("orderTimeInSeconds", 600).commit();
        OrderProcessActivity trip = Robolectric.buildActivity(OrderProcessActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        trip.findViewById(R.id.finish_id).performClick();
        // Each round clicks the latest alert dialog and then idles, so a second dialog opened by
        // the first answer is the one clicked next.
        for (int i = 0; i < confirmations; i++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits for both the server's completed status and the follow-up screen before returning
        // that screen's intent.
        TestSupport.waitFor(() -> "completed".equals(order.status) && shadowOf(trip).peekNextStartedActivity() != null);
        return next(trip);
    }

    /**
     * Three finishes. With no fixed price, the server gets 320 and 5.5 km, and customer_id is
     * cleared to "". With fixed price 300 and the driver at the route's last point (40.30, 72.20),
     * the fixed 300 is sent. With the same fixed price but the driver back at the start, a second
     * confirmation is asked and the meter's 320 goes out.
     */
    @Test
    public void theFinishSendsTheMeterPriceOrTheFixedPriceNearTheEnd() {
        at(40.30, 72.20);
        assertEquals(OrderFinishedActivity.class.getName(), finishTrip(1).getComponent().getClassName());
        assertEquals(320, order.price, 0);
        assertEquals(5.5, order.distance, 0);
        assertEquals("", prefs.getString("customer_id", "x"));

        // setUp2 replaces only customer_id; the fixed_price and route written next are what set
        // these cases apart.
        setUp2();
        prefs.edit().putString("fixed_price", "300").putString("route", "[{\"lat\":40.30,\"lon\":72.20}]").commit();
        assertEquals("300", finishTrip(1).getStringExtra("total_price"));
        assertEquals(300, order.price, 0);

        setUp2();
        at(40.25, 72.13);
        prefs.edit().putString("fixed_price", "300").putString("route", "[{\"lat\":40.30,\"lon\":72.20}]").commit();
        finishTrip(2);
        assertEquals(320, order.price, 0);
    }

    /**
     * The driver is online at the order's start, and a second order sits 0.01° north. The trip
     * screen lists that order; picking the row and confirming adds the driver to that order's
     * additionalDrivers on the server.
     */
    @Test
    public void anOrderOfferedDuringTheTripIsListedAndTakenAsAnExtra() {
        at(40.25, 72.13);
        driver.status = "12";
        TestSupport.prefs("status_prefs").edit().putString("status", "12").commit();
        TaxiServer.Order extra = server.newOrder();
        extra.lat = 40.26;
        extra.lon = 72.13;
        prefs.edit().putInt("order_status", 4).commit();
        OrderProcessActivity trip = Robolectric.buildActivity(OrderProcessActivity.class).setup().get();
        Robolectric.buildService(LocationTrackerOPService.class).create();
        ListView list = trip.findViewById(R.id.clientList_item);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // No activity has been started anywhere in the app, so the offer shows only in the list.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> extra.additionalDrivers.contains(driver.id));
    }

    @Test
    public void anExtraRowShowsOnlyItsOwnTariffAndLeavingBeforeTheAnswerIsSafe() {
        ((MyApp) RuntimeEnvironment.getApplication()).boxStore.boxFor(Tariff.class).put(new Tariff(1, "Эконом", 35, 12, 3, 0, 0, 1, true));
        // Two provider rows at -1, -1, one with tariff "1" and one with an empty tariff id.
        for (String tariffId : new String[]{"1", ""}) {
            ContentValues row = new ContentValues();
            row.put(StudentsProvider.ORDER_ID, server.newOrder().id);
            row.put(StudentsProvider.TARIFF_ID, tariffId);
            row.put(StudentsProvider.LATITUDE, "-1");
            row.put(StudentsProvider.LONGITUDE, "-1");
            row.put(StudentsProvider.USER_TYPE, "0");
            RuntimeEnvironment.getApplication().getContentResolver().insert(StudentsProvider.CONTENT_URI, row);
        }
        prefs.edit().putInt("order_status", 4).commit();
        ActivityController<OrderProcessActivity> trip = Robolectric.buildActivity(OrderProcessActivity.class).setup();
        ListView list = trip.get().findViewById(R.id.clientList_item);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        // Tariff 1 is rendered as its name with the two figures "35 / 12".
        assertEquals("Эконом 35 / 12", ((TextView) first.findViewById(R.id.tariff_info_text)).getText().toString());
        // Passing the first row's view as convertView reuses it for the row without a tariff. The
        // text must be cleared to "", so a recycled view never keeps the previous row's tariff.
        View recycled = list.getAdapter().getView(1, first, list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.tariff_info_text)).getText().toString());

        List<Runnable> queued = new ArrayList<>();
        // Captures AsyncTask work instead of running it, so the accept request can be run only
        // after the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        list.performItemClick(first, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation queues exactly one task.
        assertEquals(1, queued.size());
        driver.token = "expired";
        trip.pause().stop().destroy();
        // The queued task runs only now, after destroy; the test passes if this and the following
        // idle throw nothing.
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The order is cancelled on the server while the accept screen (order_status 2) is up.
     */
    @Test
    public void anOrderCancelledOnTheServerEndsAndTheMainScreenTellsOfIt() throws Exception {
        at(40.26, 72.13);
        prefs.edit().putInt("order_status", 2).commit();
        Robolectric.buildActivity(OrderAcceptActivity.class, new Intent().putExtra("start_page_order_time", 0L)).setup();
        // Cancels the order directly through the server's HTTP endpoint under ApiUrl.Base_Url and
        // expects 200.
        HttpURLConnection cancel = (HttpURLConnection) new URL(ApiUrl.Base_Url + "tryer/cancel_order").openConnection();
        cancel.setDoOutput(true);
        cancel.getOutputStream().write(("order_id=" + order.id).getBytes("UTF-8"));
        assertEquals(200, cancel.getResponseCode());
        Robolectric.buildService(LocationTrackerOPService.class).create();
        // Once the service runs, the local order is cleared: customer_id becomes "" and
        // order_status 0.
        TestSupport.waitFor(() -> "".equals(prefs.getString("customer_id", "x")));
        assertEquals(0, prefs.getInt("order_status", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 3 s later the saved start_page_order_time is gone; -1 is the default returned for a
        // missing key.
        assertEquals(-1, prefs.getLong("start_page_order_time", -1));

        Intent handOver;
        // Walks the app's started intents up to the ConnectionActivity one, discarding those
        // before it.
        do {
            handOver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!handOver.getComponent().getClassName().equals(ConnectionActivity.class.getName()));
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class, handOver).setup().get();
        // The intent ConnectionActivity forwards builds MainActivity, which shows the cancellation
        // message naming the order's address and starts no further screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(connection)).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        assertEquals("ЗАКАЗ ПО АДРЕСУ ул. Ленина 1 БЫЛ ОТМЕНЕН!", message.getText().toString());
        assertNull(next(main));
    }

    /** A second order for the same driver, accepted. */
    private void setUp2() {
        order = server.newOrder();
        order.status = "accepted";
        order.driverId = driver.id;
        driver.currentOrderId = order.id;
        prefs.edit().putString("customer_id", String.valueOf(order.id)).commit();
    }

    /**
     * Registers one surcharge region "r1" with an empty point list, on the server and in the local
     * doplata prefs set, and marks it as the highest region for the current order.
     */
    private void region(String type, int sum) {
        String region = "{\"title\":\"Аэропорт\",\"type\":\"" + type + "\",\"region_id\":\"r1\",\"sum\":" + sum + ",\"points\":\"[]\"}";
        server.regions.add(new JsonParser().parse(region).getAsJsonObject());
        TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia_doplataPrefs").edit().putStringSet("doplata_regions_strings",
                Collections.singleton(region)).commit();
        prefs.edit().putString("HIGHEST_DOPLATA_REGION_ID", "r1").commit();
    }

    /**
     * An "add" region of 50 on the 320 meter sends 370 with doplata_sum "50.0". A "fix" region of
     * 200 sends 200 in place of the meter.
     */
    @Test
    public void addAndFixSurchargeRegionsChangeThePriceSent() {
        at(40.30, 72.20);
        region("add", 50);
        assertEquals("50.0", finishTrip(1).getStringExtra("doplata_sum"));
        assertEquals(370, order.price, 0);

        setUp2();
        region("fix", 200);
        finishTrip(1);
        assertEquals(200, order.price, 0);
    }

    /**
     * Robolectric only records startService calls; this hands each queued start intent to the
     * created service until none is left.
     */
    private void serve(ServiceController<LocationTrackerOPService> service) {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.withIntent(started).startCommand(0, 1);
        }
    }

    /**
     * The first finish, with the network cut, fails with the error toast. The second, online, must
     * send the meter value read before both attempts plus 50 exactly once, so the failed attempt
     * leaves no surcharge behind.
     */
    @Test
    public void aFinishWithoutAnAnswerResumesTheMeterAndARetryAddsTheSurchargeOnce() throws Exception {
        at(40.30, 72.20);
        region("add", 50);
        prefs.edit().putInt("order_status", 4).putFloat("total_distance", 5.5f).putInt("orderTimeInSeconds", 600).commit();
        ServiceController<LocationTrackerOPService> service = Robolectric.buildService(LocationTrackerOPService.class).create();
        OrderProcessActivity trip = Robolectric.buildActivity(OrderProcessActivity.class).setup().get();
        serve(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Read after one second, before any finish attempt, as the base both attempts share.
        int meter = prefs.getInt("total_price", 0);
        TestSupport.withoutNetwork(() -> {
            trip.findViewById(R.id.finish_id).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits until the latest dialog is dismissed, the sign that the failed request has
            // ended.
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        String told = ShadowToast.getTextOfLatestToast();
        // Delivers the service starts queued during the failed finish before the retry.
        serve(service);

        trip.findViewById(R.id.finish_id).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "completed".equals(order.status));
        assertEquals(meter + 50, order.price, 0);
        assertEquals("Произошла ошибка! Попробуйте позже. ", told);
    }

    /**
     * paymentType 1 with 120 paid leads to the cashless summary carrying 120. Its text shows 120.0
     * and 200.0, the latter matching the 320 meter less the 120 paid.
     */
    @Test
    public void aCashlessOrderOpensTheCashlessSummaryWithThePaidSum() {
        at(40.30, 72.20);
        order.paymentType = 1;
        order.cashlessPaidSum = 120;
        Intent summary = finishTrip(1);
        assertEquals(OrderFinishedCashlessActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(120, summary.getDoubleExtra("cashless_paid_sum", 0), 0);

        OrderFinishedCashlessActivity screen = Robolectric.buildActivity(OrderFinishedCashlessActivity.class, summary).setup().get();
        assertEquals(screen.getString(R.string.cashless_paid, "120.0", "200.0"),
                ((TextView) screen.findViewById(R.id.cashless_paid)).getText().toString());
    }

    @Test
    public void theSummaryFollowsTheTariffAndSpeaksTheTotal() {
        final int[] clips = {0};
        // Gives each clip a length of 1 ms and no preparation delay, so every clip the screen
        // queues finishes within the 5 s idle and is counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips[0]++;
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        ((MyApp) RuntimeEnvironment.getApplication()).boxStore.boxFor(Tariff.class).put(new Tariff(9, "Комфорт", 50, 15, 5, 1, 0, 1));
        // Tariff 9 with 3.47 km and 190 s of waiting must show "52.1 Сом" for distance and "15
        // Сом" for waiting. The total is shown from the "1234" extra as given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderFinishedActivity.class)
                .putExtra("order_tariff_id", 9).putExtra("distance", 3.47f).putExtra("waitingSeconds", 190)
                .putExtra("total_price", "1234").putExtra("doplata_sum", "0.0").putExtra("time", "00:10:00").putExtra("waitTime", "00:03:10");
        OrderFinishedActivity summary = Robolectric.buildActivity(OrderFinishedActivity.class, intent).setup().get();
        assertEquals("52.1 Сом", ((TextView) summary.findViewById(R.id.money_for_distance)).getText().toString());
        assertEquals("15 Сом", ((TextView) summary.findViewById(R.id.money_for_wait)).getText().toString());
        assertEquals("1234 сом", ((TextView) summary.findViewById(R.id.total)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // thanks, then one thousand two hundred thirty four som
        assertEquals(7, clips[0]);

        summary.findViewById(R.id.paid_id).performClick();
        // The paid button leads on to ConnectionActivity.
        assertTrue(next(summary).getComponent().getClassName().endsWith("ConnectionActivity"));
    }
}
