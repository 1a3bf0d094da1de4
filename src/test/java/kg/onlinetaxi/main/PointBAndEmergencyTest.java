/*
 * Covers choosing point B by search or by map centre, how chosen points are saved and offered
 * again, and point B on the map screens. It also covers the emergency alarm, from sending it to
 * another driver's call and map screens. setUp logs a driver in and saves a fresh fix at 40.257,
 * 72.134. The alarm test switches the app to a second driver's token midway, so one app instance
 * plays both sides.
 */
package kg.onlinetaxi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.bg.LocationTrackerOPService;
import kg.onlinetaxi.db.MyAddresses;
import kg.onlinetaxi.main.driver.ChooseAddressMapActivity;
import kg.onlinetaxi.main.driver.OrderToMyPointOnMap;
import kg.onlinetaxi.main.emergency.EmergencyActivity;
import kg.onlinetaxi.main.emergency.EmergencyCallActivity;
import kg.onlinetaxi.main.emergency.EmergencyMapActivity;
import kg.onlinetaxi.utils.MyApp;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class PointBAndEmergencyTest {
    private TaxiServer server;
    private TaxiServer.Driver driver;
    /**
     * Store holding the FILTER_ORDERS_TO_MY_POINT keys that these screens read and write.
     */
    private SharedPreferences appPrefs;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = TestSupport.server();
        driver = TestSupport.loggedInDriver(server);
        appPrefs = TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia_app_prefs");
        TestSupport.prefs("my_last_location_prefs").edit().putFloat("lastLocation_lat", 40.257f)
                .putFloat("lastLocation_lng", 72.134f).putLong("lastLocation_time", System.currentTimeMillis())
                .putString("last_location_provider", "gps").commit();
    }

    /**
     * Opens the chooser in "new" mode and idles so the work it posted has run before the test
     * touches it.
     */
    private ChooseAddressMapActivity choose() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseAddressMapActivity.class)
                .putExtra(ChooseAddressMapActivity.TYPE_EXTRA, "new");
        ChooseAddressMapActivity screen = Robolectric.buildActivity(ChooseAddressMapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * A search choice and then a map choice each save a title, a latitude and the filter flag, and
     * both end up stored in the MyAddresses box. The online main screen's points dialog then
     * offers them with the later choice first.
     */
    @Test
    public void aChosenPointIsSavedReturnedAndOfferedNextTime() {
        ChooseAddressMapActivity typed = choose();
        ((EditText) typed.findViewById(R.id.address_input)).setText("навои");
        typed.findViewById(R.id.find_button).performClick();
        ListView found = typed.findViewById(R.id.found_list);
        // Search results arrive asynchronously; exactly one match is expected for the typed text.
        TestSupport.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(typed).getResultCode());
        assertEquals("Базар, ул. Навои 15", appPrefs.getString("FILTER_ORDERS_TO_MY_POINT_TITLE", ""));
        assertEquals(40.2612f, appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0), 0.0001);
        assertTrue(appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false));

        ChooseAddressMapActivity onMap = choose();
        GoogleMap map = ((SupportMapFragment) onMap.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
        // The map choice uses the camera centre: after a move to 40.2492, 72.1441 the button saves
        // that latitude with the title asserted below.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.2492, 72.1441)));
        onMap.findViewById(R.id.this_point_button).performClick();
        TestSupport.waitFor(onMap::isFinishing);
        assertEquals("Автовокзал, ул. Ленина 120", appPrefs.getString("FILTER_ORDERS_TO_MY_POINT_TITLE", ""));
        assertEquals(40.2492f, appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0), 0.0001);
        assertEquals(2, ((MyApp) onMap.getApplication()).boxStore.boxFor(MyAddresses.class).count());

        // With status_toggle true in this store the main screen goes online by itself, which is
        // why "12" is awaited without any click.
        TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia").edit().putBoolean("status_toggle", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> "12".equals(TestSupport.prefs("status_prefs").getString("status", "")));
        // The listener is invoked directly with a null view instead of through a button.
        new MyPointsClickListener(main).onClick(null);
        // The positive answer to the first dialog opens the list of saved points.
        latestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView offered = latestAlertDialog().getListView();
        assertEquals("Автовокзал, ул. Ленина 120", offered.getAdapter().getItem(0).toString());
        assertEquals("Базар, ул. Навои 15", offered.getAdapter().getItem(1).toString());
    }

    /**
     * Scans every shown dialog and keeps the last androidx AlertDialog, skipping other dialog
     * types; returns null if none was shown.
     */
    private static AlertDialog latestAlertDialog() {
        AlertDialog latest = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) latest = (AlertDialog) dialog;
        }
        return latest;
    }

    /**
     * With point B enabled, the start-point button opens OrderToMyPointOnMap, which draws two
     * markers with point B second. The expected LatLng is built from floats to match the
     * float-stored prefs exactly.
     */
    @Test
    public void theStartPointButtonShowsAAndBOnTheMap() {
        appPrefs.edit().putBoolean("USE_FEATURE_ORDER_TO_MY_POINT", true).putBoolean("FILTER_ORDERS_TO_MY_POINT", true)
                .putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 40.27f).putFloat("FILTER_ORDERS_TO_MY_POINT_LON", 72.15f).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.orderStartPoint).performClick();
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        assertEquals(OrderToMyPointOnMap.class.getName(), next.getComponent().getClassName());

        OrderToMyPointOnMap points = Robolectric.buildActivity(OrderToMyPointOnMap.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) points.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
        assertEquals(2, map.markers.size());
        assertEquals(new LatLng(40.27f, 72.15f), map.markers.get(1).getPosition());
    }

    @Test
    public void theMapScreenWaitsForItsMapAndDrawsPointBWithTheFirstLiveLocation() {
        // Resumed but not yet visible: my-location is pressed and a fix is handed to every
        // location_update receiver before the screen becomes visible; the rest of the lifecycle
        // must then throw nothing.
        ActivityController<OrderToMyPointOnMap> early = Robolectric.buildActivity(OrderToMyPointOnMap.class).create().start().resume();
        early.get().findViewById(R.id.show_my_location_image).performClick();
        Intent fix = new Intent("location_update").putExtra("last_location_provider", "gps")
                .putExtra("lastLocation_lat", 40.26f).putExtra("lastLocation_lng", 72.13f);
        // Receivers are called directly instead of broadcasting, so delivery happens at once
        // without the looper.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("location_update")) receiver.broadcastReceiver.onReceive(early.get(), fix);
        }
        early.visible();
        shadowOf(Looper.getMainLooper()).idle();
        early.pause().stop().destroy();

        appPrefs.edit().putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 40.27f).putFloat("FILTER_ORDERS_TO_MY_POINT_LON", 72.15f).commit();
        // Ages the saved fix by 3 600 000 ms (one hour); with it the second screen draws no
        // markers until the live broadcast arrives.
        TestSupport.prefs("my_last_location_prefs").edit().putLong("lastLocation_time", System.currentTimeMillis() - 3_600_000).commit();
        OrderToMyPointOnMap points = Robolectric.buildActivity(OrderToMyPointOnMap.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) points.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
        assertTrue(map.markers.isEmpty());
        points.sendBroadcast(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, map.markers.size());
        assertEquals(new LatLng(40.27f, 72.15f), map.markers.get(1).getPosition());
    }

    @Test
    public void theAlarmScreenWithoutALocationPermissionStillShowsTheBoardAndCloses() {
        // Even with fine location denied, the call screen shows board "77" from the emergency
        // prefs and closes on cancel.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.prefs("emergency").edit().putString("board", "77").commit();
        EmergencyCallActivity screen = Robolectric.buildActivity(EmergencyCallActivity.class).setup().get();
        assertEquals("Борт 77 активировал тревогу.", ((TextView) screen.findViewById(R.id.taxi_id)).getText().toString());
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAlarmReachesAnotherDriversCallScreenWithBoardAndDistance() {
        // The first driver sends the alarm; the server then holds exactly one.
        EmergencyActivity alarm = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
        alarm.findViewById(R.id.send_alarm).performClick();
        TestSupport.waitFor(alarm::isFinishing);
        assertEquals(1, server.alarms.size());

        // A second driver, online, whose token is written into auth_prefs so the app talks to the
        // server as that driver from here on.
        TaxiServer.Driver other = server.newDriver("0555000111", "pw");
        other.token = "other";
        other.status = "12";
        TestSupport.prefs("auth_prefs").edit().putString("auth_token", "other").commit();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.267);
        here.setLongitude(72.134);
        Robolectric.buildService(LocationTrackerOPService.class).create();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Advances looper time by 10 s, then waits until the alarm's board number is saved in the
        // emergency prefs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor(() -> TestSupport.prefs("emergency").contains("board"));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EmergencyCallActivity.class.getName(), call.getComponent().getClassName());

        EmergencyCallActivity screen = Robolectric.buildActivity(EmergencyCallActivity.class, call).setup().get();
        assertEquals("Борт " + driver.id + " активировал тревогу.", ((TextView) screen.findViewById(R.id.taxi_id)).getText().toString());
        // The sender's saved fix is 40.257 and this driver's is 40.267 at the same longitude.
        // 0.01° of latitude is about 1.11 km, so the text must read 1.1x km with either decimal
        // separator.
        assertTrue(((TextView) screen.findViewById(R.id.taxi_distance)).getText().toString().matches("Расстояние 1[.,]1\\d км\\."));
        screen.findViewById(R.id.help).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(EmergencyMapActivity.class.getName(), help.getComponent().getClassName());

        ActivityController<EmergencyMapActivity> mapScreen = Robolectric.buildActivity(EmergencyMapActivity.class, help).setup();
        EmergencyMapActivity map = mapScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
        assertEquals(1, googleMap.polylines.size());
        assertTrue(map.getSupportActionBar().getTitle().toString().startsWith("Расстояние: 1"));
        map.findViewById(R.id.phone_id).performClick();
        // The phone button dials the alarming driver's username as a tel: URI.
        assertEquals(Uri.parse("tel:" + driver.username), shadowOf(map).getNextStartedActivity().getData());
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // Destroying the map screen must remove exactly one location listener.
        int listening = shadowOf(locations).getLocationUpdateListeners().size();
        mapScreen.pause().stop().destroy();
        assertEquals(listening - 1, shadowOf(locations).getLocationUpdateListeners().size());

        TaxiServer.Driver third = server.newDriver("0555000222", "pw");
        TaxiServer.Driver fourth = server.newDriver("0555000333", "pw");
        // Two more alarms with ids 900 plus the driver id are raised directly on the server.
        for (TaxiServer.Driver board : new TaxiServer.Driver[]{third, fourth}) {
            TaxiServer.Alarm raised = new TaxiServer.Alarm();
            raised.id = 900 + board.id;
            raised.driverId = board.id;
            server.alarms.add(raised);
        }
        // Each pass advances 10 s and waits for that board in the emergency prefs, so the two
        // alarms must surface one after the other in list order.
        for (TaxiServer.Driver board : new TaxiServer.Driver[]{third, fourth}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            TestSupport.waitFor(() -> String.valueOf(board.id).equals(TestSupport.prefs("emergency").getString("board", "")));
        }
    }
}
