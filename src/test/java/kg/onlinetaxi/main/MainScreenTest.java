/*
 * Drives the driver's main screen under Robolectric against the TaxiServer that TestSupport
 * provides. It checks five things: the online/offline status round trip, taking an order from the
 * board, closing the shift, the orders badge and map, and reopening an order in progress. setUp
 * grants fine location and logs a driver in, so after each action the server's driver record can
 * be compared with the local status_prefs. The open and goOnline helpers wait on the saved status
 * string, "0" for offline and "12" for online, before a test goes on.
 */
package kg.onlinetaxi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.main.accept.InPlaceActivity;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Server whose driver record the tests change to steer its answers (balance) and read back to
     * check what the screen sent (status, currentOrderId).
     */
    private TaxiServer server;
    private TaxiServer.Driver driver;

    @Before
    public void setUp() throws Exception {
        // Granted up front, so every screen built in these tests starts with fine location
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = TestSupport.server();
        driver = TestSupport.loggedInDriver(server);
    }

    /**
     * Builds MainActivity through create, start and resume. It returns only once the saved status
     * reads "0" and a further 500 ms have passed, so later status checks are not disturbed by
     * answers still arriving from creation.
     */
    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> "0".equals(TestSupport.prefs("status_prefs").getString("status", "")));
        // the screen sends its saved status twice on creation: let the second answer come too
        long settled = System.currentTimeMillis() + 500;
        // waitFor is given a pure time condition here, which turns it into a 500 ms pause.
        TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        return main;
    }

    /**
     * One click from the offline state; returns once "12" is saved locally.
     */
    private void goOnline(MainActivity main) {
        main.findViewById(R.id.status_toggle).performClick();
        TestSupport.waitFor(() -> "12".equals(TestSupport.prefs("status_prefs").getString("status", "")));
    }

    /**
     * Three phases. A balance of -10 makes the server refuse, so a toast appears and both the
     * server record and the prefs stay "0". With balance 10, the next two clicks end with server
     * and prefs at "12" and the online label shown. With the network cut, a click produces only
     * the error toast, and the saved "12" survives.
     */
    @Test
    public void theStatusIsSentAndKeptOnlyWhenTheServerTakesIt() throws Exception {
        driver.balance = -10;
        MainActivity main = open();
        main.findViewById(R.id.status_toggle).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("0", TestSupport.prefs("status_prefs").getString("status", ""));
        assertEquals("0", driver.status);

        driver.balance = 10;
        main.findViewById(R.id.status_toggle).performClick();
        main.findViewById(R.id.status_toggle).performClick();
        TestSupport.waitFor(() -> "12".equals(driver.status));
        TestSupport.waitFor(() -> "12".equals(TestSupport.prefs("status_prefs").getString("status", "")));
        assertEquals(main.getString(R.string.on_line), ((TextView) main.findViewById(R.id.status_text)).getText().toString());

        // Counts toasts before the offline click, so the wait below fires on a new toast and not
        // on the refusal toast shown earlier.
        int toasts = ShadowToast.shownToastCount();
        TestSupport.withoutNetwork(() -> {
            main.findViewById(R.id.status_toggle).performClick();
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        });
        assertEquals("Произошла ошибка! Попробуйте еще раз! ", ShadowToast.getTextOfLatestToast());
        assertEquals("12", TestSupport.prefs("status_prefs").getString("status", ""));
    }

    /**
     * Needs the driver online first. After the dialog is confirmed, the server sets
     * currentOrderId, and the screen saves that id as customer_id with order_status 13 and tariff
     * id 1 in order_save_preferences, then starts OrderProcessActivity.
     */
    @Test
    public void anOrderFromTheBoardIsStoredAndOpensTheTrip() {
        MainActivity main = open();
        goOnline(main);
        main.findViewById(R.id.from_board_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so the last assertion can still take
        // it with getNextStartedActivity.
        TestSupport.waitFor(() -> driver.currentOrderId != null && shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(String.valueOf(driver.currentOrderId), TestSupport.prefs("order_save_preferences").getString("customer_id", ""));
        assertEquals(13, TestSupport.prefs("order_save_preferences").getInt("order_status", 0));
        assertEquals(1, TestSupport.prefs("order_save_preferences").getInt("order_tariff_id", 0));
        assertEquals(OrderProcessActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A back press while online shows a MaterialDialog whose negative action closes the shift. The
     * server ends at "-1" while the local copy goes back to "0", so the two sides are checked
     * against different values.
     */
    @Test
    public void closingTheShiftTakesTheDriverOffline() {
        MainActivity main = open();
        goOnline(main);
        main.onBackPressed();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // DialogActionExtKt is the material-dialogs Kotlin extension class, called from Java as a
        // static method with the dialog as its first argument.
        DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE).performClick();
        TestSupport.waitFor(main::isFinishing);
        assertEquals("-1", driver.status);
        assertEquals("0", TestSupport.prefs("status_prefs").getString("status", ""));
    }

    @Test
    public void theBadgeCountsTheOrdersAndTheMapShowsCarAndPointB() {
        // A gps fix stamped now at 40.25, 72.13, and below it point B at 40.27, 72.15 titled
        // "Базар", both saved before the screen opens so it can draw them from the start.
        TestSupport.prefs("my_last_location_prefs").edit().putFloat("lastLocation_lat", 40.25f)
                .putFloat("lastLocation_lng", 72.13f).putLong("lastLocation_time", System.currentTimeMillis())
                .putString("last_location_provider", "gps").commit();
        TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia_app_prefs").edit().putBoolean("USE_FEATURE_ORDER_TO_MY_POINT", true)
                .putBoolean("FILTER_ORDERS_TO_MY_POINT", true).putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 40.27f)
                .putFloat("FILTER_ORDERS_TO_MY_POINT_LON", 72.15f).putString("FILTER_ORDERS_TO_MY_POINT_TITLE", "Базар").commit();
        MainActivity main = open();
        // The badge stays hidden until the screen notices this provider insert, hence the wait for
        // VISIBLE before reading the count "1".
        ContentValues row = new ContentValues();
        row.put(StudentsProvider.ORDER_ID, 5);
        row.put(StudentsProvider.ADDRESS, "ул. Ленина 1");
        main.getContentResolver().insert(StudentsProvider.CONTENT_URI, row);
        TestSupport.waitFor(() -> main.findViewById(R.id.available_orders_count).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) main.findViewById(R.id.available_orders_count)).getText().toString());

        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
        // With point B enabled, the map holds two markers and two circles.
        assertEquals(2, map.markers.size());
        assertEquals(2, map.circles.size());
        assertEquals("Базар", ((TextView) main.findViewById(R.id.orderToMyPoint)).getText().toString());

        Marker car = main.getDriverCarMarker();
        double startLat = car.getPosition().latitude;
        List<Double> path = new ArrayList<>();
        // Records every animated latitude so the test can tell a smooth move from a jump.
        main.getValueAnimator().addUpdateListener(animation -> path.add(car.getPosition().latitude));
        main.sendBroadcast(new Intent("location_update").putExtra("last_location_provider", "gps")
                .putExtra("lastLocation_lat", 40.26f).putExtra("lastLocation_lng", 72.13f));
        // Idling the paused main looper runs the animator through to its end.
        shadowOf(Looper.getMainLooper()).idle();
        // The car moves from 40.25 to 40.26. At least one frame must fall strictly between 40.251
        // and 40.259, which proves intermediate positions were drawn, and the marker must then end
        // exactly on the new fix.
        assertTrue(path.stream().anyMatch(lat -> lat > startLat + 0.001 && lat < 40.259));
        assertEquals(40.26f, car.getPosition().latitude, 1e-6);
        // After the animation no listeners remain on the animator, including the one this test
        // added.
        assertNull(main.getValueAnimator().getListeners());

        // choosing point B calls onResume again on the resumed screen
        main.onResume();
        // A second onResume must not register a second provider observer or a second
        // location_update receiver; a count of exactly one for each catches duplicates.
        assertEquals(1, shadowOf(main.getContentResolver()).getContentObservers(StudentsProvider.CONTENT_URI).size());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("location_update")).count());
    }

    /**
     * A saved order with order_status 3 sends the freshly created screen straight to
     * InPlaceActivity and finishes it.
     */
    @Test
    public void anOrderInProgressIsReopenedByItsStatus() {
        TestSupport.prefs("order_save_preferences").edit().putString("customer_id", "5").putInt("order_status", 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // Skips started intents that have no component (implicit ones) until the first explicit
        // one; the loop stops on null if the queue runs dry.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        assertEquals(InPlaceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
