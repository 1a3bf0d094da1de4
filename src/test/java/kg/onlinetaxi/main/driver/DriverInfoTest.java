/*
 * Robolectric tests for the driver's profile, balance history, order history, settings and support
 * screens, each run against a TaxiServer driver that setUp logs in. A test seeds server objects,
 * ObjectBox boxes or SharedPreferences, opens the activity and waits with TestSupport.waitFor for
 * its background loading. It then checks views, stored records, preferences or the server's
 * fields. The settings test also counts alert clips through a ShadowMediaPlayer hook, using
 * alertsOnLosingNetworkAndGps to lose the network and GPS in turn.
 */
package kg.onlinetaxi.main.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.bg.LocationTrackerOPService;
import kg.onlinetaxi.db.BalanceHistoryItem;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.login.UpdateAppActivity;
import kg.onlinetaxi.utils.MyApp;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class DriverInfoTest {
    private TaxiServer server;
    private TaxiServer.Driver driver;
    /**
     * The app's main preferences file, opened by name; the companion and sound tests seed and read
     * flags in it.
     */
    private SharedPreferences appPrefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        driver = TestSupport.loggedInDriver(server);
        appPrefs = TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia_app_prefs");
    }

    /**
     * Returns only after the driver's name is filled in, taken as the sign that the profile has
     * loaded, so callers can assert on its fields at once.
     */
    private DriverInfoActivity open() {
        DriverInfoActivity screen = Robolectric.buildActivity(DriverInfoActivity.class).setup().get();
        TestSupport.waitFor(() -> ((TextView) screen.findViewById(R.id.driver_fio)).getText().length() > 0);
        return screen;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsTheServersFiguresAndTheTariffsForAllDrivers() {
        // Balance 420.5 must appear unrounded, as "420.5 Сом".
        driver.balance = 420.5;
        ((MyApp) RuntimeEnvironment.getApplication()).boxStore.boxFor(Tariff.class).put(
                new Tariff(1, "Эконом", 35, 12, 3, 0, 0, 1, true), new Tariff(2, "Комфорт", 50.9, 15, 5, 1, 0, 1, true),
                new Tariff(3, "Свой", 10, 5, 1, 0, 0, 0, false));
        // Only the two tariffs whose last constructor flag is true are listed, so the layout holds
        // 2 rows; the driver's own tariff shows as Эконом.
        DriverInfoActivity screen = open();
        assertEquals("Иванов Иван", text(screen, R.id.driver_fio));
        assertEquals("420.5 Сом", text(screen, R.id.balance));
        assertEquals("0770123456", text(screen, R.id.yourPhoneTV));
        assertEquals(String.valueOf(driver.id), text(screen, R.id.yourBortNumTV));
        assertEquals("Эконом", text(screen, R.id.tariff_text));
        LinearLayout tariffs = screen.findViewById(R.id.my_tariffs_layout);
        assertEquals(2, tariffs.getChildCount());
        // 50.9 shows as 50, so the price is cut to a whole number rather than rounded to 51.
        assertEquals("Комфорт 50 / 15", ((TextView) tariffs.getChildAt(1)).getText().toString());
    }

    @Test
    public void anUploadedPhotoClearsItsFlag() throws Exception {
        // The flag starts set and must survive a failed upload.
        TestSupport.prefs("auth_prefs").edit().putBoolean("car_photo_required", true).commit();
        DriverInfoActivity screen = open();
        // With the network off the upload fails, the screen shows its error toast, whose text
        // includes the trailing space, and the flag stays set.
        TestSupport.withoutNetwork(() -> {
            screen.clickCarPhoto(null);
            TestSupport.cropInto(screen);
            TestSupport.waitFor(() -> "Произошла ошибка! Попробуйте позже. ".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertTrue(TestSupport.prefs("auth_prefs").getBoolean("car_photo_required", false));
        // The same steps with the network back must clear the flag and leave a car photo on the
        // server.
        screen.clickCarPhoto(null);
        TestSupport.cropInto(screen);
        TestSupport.waitFor(() -> !TestSupport.prefs("auth_prefs").getBoolean("car_photo_required", true));
        assertTrue(driver.photos.containsKey("car"));
    }

    @Test
    public void theCompanionChoiceSetsOrClearsThePointBFilter() {
        // The feature is enabled and a latitude is stored; the later standard-taxi choice must
        // remove that latitude.
        appPrefs.edit().putBoolean("USE_FEATURE_ORDER_TO_MY_POINT", true).putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 40.2f).commit();
        DriverInfoActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.companionOrderFeatureContainer).getVisibility());
        ((ViewGroup) screen.findViewById(R.id.companionOrderFeatureContainer)).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.orders_to_point_b_cb)).performClick();
        TestSupport.waitFor(screen::isFinishing);
        assertTrue(driver.companion);
        assertTrue(appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false));

        DriverInfoActivity again = open();
        ((ViewGroup) again.findViewById(R.id.companionOrderFeatureContainer)).getChildAt(0).performClick();
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.standard_taxi_cb)).performClick();
        TestSupport.waitFor(again::isFinishing);
        assertFalse(driver.companion);
        // Choosing standard taxi removes the filter keys outright rather than setting them to
        // false, and clears companion on the server.
        assertFalse(appPrefs.contains("FILTER_ORDERS_TO_MY_POINT"));
        assertFalse(appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT"));
    }

    /**
     * One balance entry as the server sends it; summ is a string and the explanation text names
     * the status.
     */
    private static JsonObject item(int status, String summ, String date) {
        JsonObject item = new JsonObject();
        item.addProperty("status", status);
        item.addProperty("explain_text", "Операция " + status);
        item.addProperty("summ", summ);
        item.addProperty("date", date);
        item.addProperty("tariff_id", 1);
        return item;
    }

    @Test
    public void theBalanceHistoryKeepsTheStatusCodesAndReadsAnUnknownOneAsAdd() {
        // Status 3 is a known code and 9 is not; the dates make the status-9 entry the later one.
        driver.balanceHistory.add(item(3, "20", "2026-12-01T10:00:00.000"));
        driver.balanceHistory.add(item(9, "100", "2026-12-02T10:00:00.000"));
        BalanceHistoryActivity screen = Robolectric.buildActivity(BalanceHistoryActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.history_list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        List<BalanceHistoryItem> stored = ((MyApp) screen.getApplication()).boxStore.boxFor(BalanceHistoryItem.class).getAll();
        // The store keeps the server's order: 3 maps to DAILY_COMMISSION and the unknown 9 falls
        // back to ADD.
        assertEquals(BalanceHistoryItem.Status.DAILY_COMMISSION, stored.get(0).status);
        assertEquals(BalanceHistoryItem.Status.ADD, stored.get(1).status);
        // The list puts the later +100 entry first, and a commission is signed with the minus
        // character − rather than a hyphen.
        assertTrue(list.getAdapter().getItem(0).toString().contains("+100"));
        assertTrue(list.getAdapter().getItem(1).toString().contains("−20"));
    }

    @Test
    public void theOrderHistoryListsTheCompletedOrders() {
        TaxiServer.Order done = server.newOrder();
        done.address = "ул. Ленина 1";
        done.status = "completed";
        done.driverId = driver.id;
        done.price = 320;
        // An order with neither a status nor this driver, which the history must leave out, so the
        // count is 1.
        server.newOrder().address = "чужой";
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.history_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // A row shows №, the id, two spaces and the address, and gives the price as "320 сом".
        assertTrue(list.getAdapter().getItem(0).toString().contains("№" + done.id + "  ул. Ленина 1"));
        assertTrue(list.getAdapter().getItem(0).toString().contains("320 сом"));
    }

    @Test
    public void theSettingsSwitchesKeepTheirDefaultsAndChanges() {
        // Counts every clip handed to a MediaPlayer. MediaInfo(1, 0) makes each clip 1 ms long and
        // ready without delay, so playback needs no real audio.
        final int[] clips = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips[0]++;
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        // Location permission and an enabled GPS provider are in place before the tracker service
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(LocationTrackerOPService.class).create();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the API call in the helper fails.
        shadowOf(network).setActiveNetworkInfo(null);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox gps = settings.findViewById(R.id.gps_sound_chbx);
        CheckBox internet = settings.findViewById(R.id.internet_sound_chbx);
        // By default GPS sound is off and internet sound is on, so losing both gives exactly 1
        // clip.
        assertFalse(gps.isChecked());
        assertTrue(internet.isChecked());
        assertEquals(1, alertsOnLosingNetworkAndGps(locations, clips));

        // Each click is saved to the preferences at once, which flips both defaults.
        gps.performClick();
        internet.performClick();
        assertTrue(appPrefs.getBoolean("gps_sounds", false));
        assertFalse(appPrefs.getBoolean("internet_sounds", true));
        // With GPS sound on and internet sound off, losing both still gives exactly 1 clip.
        assertEquals(1, alertsOnLosingNetworkAndGps(locations, clips));
        // A new screen must read the saved choice back.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.gps_sound_chbx)).isChecked());
    }

    /** The alert clips queued when a call finds no network and then GPS goes off. */
    private int alertsOnLosingNetworkAndGps(LocationManager locations, int[] clips) {
        // Reading the counter first makes the result count only this call's clips; for example, 3
        // before and 4 after gives 1.
        int before = clips[0];
        try {
            ((MyApp) RuntimeEnvironment.getApplication()).getApiService().getSettlements().execute();
        } catch (java.io.IOException expected) {
            // no network: the call fails after the listener is told
        }
        // Idling one second of looper time after each change lets queued alert work run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // GPS is turned back on, so the next call starts from the same state.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return clips[0] - before;
    }

    @Test
    public void supportAndUpdateScreensDialTheOffice() {
        TechSupportActivity support = Robolectric.buildActivity(TechSupportActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) support.findViewById(android.R.id.content);
        ((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + support.getString(R.string.phone_num1)), dial.getData());
        ((ViewGroup) buttons.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast());

        // The update screen's support button must also start a dial intent.
        UpdateAppActivity update = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        update.findViewById(R.id.callSupportCenterB).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(update).getNextStartedActivity().getAction());
    }
}
