/*
 * Robolectric tests for the sign-in and registration flow, run against a TaxiServer built by
 * TestSupport. They cover routing from the location and token check screen, the office map,
 * logging in through ConnectionActivity, phone validation, the full registration form, and ending
 * the session when a token is refused. Each test starts with fine location granted and a simulated
 * GPS fix at 40.257, 72.134, which the map tests treat as the driver's position. Work done off the
 * main thread is awaited with TestSupport.waitFor before any started intent is read.
 */
package kg.onlinetaxi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.main.MainActivity;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = TestSupport.server();
        // The permission is granted before any screen asks for location, and this fix becomes the
        // last known position those screens receive.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.257);
        fix.setLongitude(72.134);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so repeated calls move
     * through the activities in start order. null means nothing more was started.
     */
    private String startedBy(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aStoredTokenLeadsToTheMainScreenAndNoneToTheOfficeMap() {
        // With no stored token, the check screen goes straight to the office map.
        Activity detect = Robolectric.buildActivity(DetectGPSLocationCheckTokenActivity.class).setup().get();
        assertEquals(ShowOfficeMapActivity.class.getName(), startedBy(detect));

        TaxiServer.Driver driver = TestSupport.loggedInDriver(server);
        // With a logged-in driver, the check finishes asynchronously. It hands off to
        // ConnectionActivity and leaves the driver's settlementId at 1 on the server.
        Activity withToken = Robolectric.buildActivity(DetectGPSLocationCheckTokenActivity.class).setup().get();
        TestSupport.waitFor(withToken::isFinishing);
        assertEquals(ConnectionActivity.class.getName(), startedBy(withToken));
        assertEquals(1, driver.settlementId);

        // Opened with no username or password extras, ConnectionActivity goes directly to
        // MainActivity.
        Activity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedBy(connection));
    }

    @Test
    public void theOfficeMapFitsTheDriverAndTheOfficeAndDialsTheOffice() {
        ShowOfficeMapActivity office = Robolectric.buildActivity(ShowOfficeMapActivity.class).setup().get();
        // Idling the main looper lets the map-ready callback run, so the polyline and camera are
        // in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) office.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
        assertEquals(1, map.polylines.size());
        LatLng centre = map.getCameraPosition().target;
        // The camera is centred on the midpoint of the fix and the office. For example, the target
        // latitude is (40.257 + office latitude) / 2, checked to within 1e-6.
        assertEquals((40.257 + Constants.OFFICE_LAT_LNG.latitude) / 2, centre.latitude, 1e-6);
        assertEquals((72.134 + Constants.OFFICE_LAT_LNG.longitude) / 2, centre.longitude, 1e-6);
        // The pattern accepts either decimal separator because the number is formatted in the
        // default locale. The two points are about 0.02 km apart.
        assertTrue(((TextView) office.findViewById(R.id.text_office_distance)).getText().toString().matches("До офиса 0[.,]02 км"));

        // Called directly with a null view, as a click handler would be. The intent it starts must
        // carry the tel: URI of phone_num1.
        office.dialOfficeNumber(null);
        Intent dial = shadowOf(office).getNextStartedActivity();
        assertEquals(Uri.parse("tel:" + office.getString(R.string.phone_num1)), dial.getData());
    }

    @Test
    public void aFixBeforeTheMapIsDrawnOnceItIsReadyAndTheUpdatesEndWithTheScreen() {
        // The activity is only created here, not started, so the next fix arrives before the map
        // exists.
        ActivityController<ShowOfficeMapActivity> office = Robolectric.buildActivity(ShowOfficeMapActivity.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.26);
        fix.setLongitude(72.14);
        office.get().locationListener.onLocationChanged(fix);
        office.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) office.get().getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
        // The early fix is kept and used as the first point of the polyline once the map is ready.
        assertEquals(new LatLng(40.26, 72.14), map.polylines.get(0).getPoints().get(0));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one listener is registered while the screen is visible, and destroying the
        // screen removes it.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        office.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aLoginStoresTheServersTokenAndARefusedOneDoesNot() {
        TaxiServer.Driver driver = server.newDriver("0770123456", "secret");
        Intent wrong = new Intent(app, ConnectionActivity.class).putExtra("username", "0770123456").putExtra("password", "nope");
        // A wrong password stores no token and sends the user back to RegistrationPhoneActivity
        // with the username carried over.
        Activity refused = Robolectric.buildActivity(ConnectionActivity.class, wrong).setup().get();
        TestSupport.waitFor(refused::isFinishing);
        assertFalse(TestSupport.prefs("auth_prefs").contains("auth_token"));
        Intent back = shadowOf(refused).getNextStartedActivity();
        assertEquals(RegistrationPhoneActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("0770123456", back.getStringExtra("username"));

        Intent right = new Intent(app, ConnectionActivity.class).putExtra("username", "0770123456").putExtra("password", "secret");
        Activity accepted = Robolectric.buildActivity(ConnectionActivity.class, right).setup().get();
        TestSupport.waitFor(accepted::isFinishing);
        // The stored token is the one the server issued to this driver.
        assertEquals(driver.token, TestSupport.prefs("auth_prefs").getString("auth_token", ""));
        assertEquals(MainActivity.class.getName(), startedBy(accepted));
    }

    @Test
    public void thePhoneStepChecksTheNumber() {
        RegistrationPhoneActivity reg = Robolectric.buildActivity(RegistrationPhoneActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.edit_phone_number)).setText("770123456");
        // The nine-digit 770123456 is rejected: the field shows an error and the rest of the form
        // stays hidden.
        reg.findViewById(R.id.btn_submit).performClick();
        assertNotNull(((TextInputLayout) reg.findViewById(R.id.til_phone_number)).getError());
        assertEquals(View.GONE, reg.findViewById(R.id.layout_content).getVisibility());

        ((EditText) reg.findViewById(R.id.edit_phone_number)).setText("0770123456");
        // The ten-digit 0770123456 is accepted: the error clears and the form content appears.
        reg.findViewById(R.id.btn_submit).performClick();
        assertNull(((TextInputLayout) reg.findViewById(R.id.til_phone_number)).getError());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.layout_content).getVisibility());
    }

    @Test
    public void anEmptyFieldShowsItsErrorAndAFullFormWithPhotosReachesTheServer() throws Exception {
        RegistrationPhoneActivity reg = Robolectric.buildActivity(RegistrationPhoneActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.edit_phone_number)).setText("0555123456");
        reg.findViewById(R.id.btn_submit).performClick();
        int[] fields = {R.id.edit_firstname, R.id.edit_lastname, R.id.edit_car_mark, R.id.edit_car_model,
                R.id.edit_car_id, R.id.edit_car_color, R.id.edit_car_year};
        // Every text field except the verification code gets a value, so the only remaining error
        // is on the empty code.
        for (int field : fields) ((EditText) reg.findViewById(field)).setText("x");
        reg.findViewById(R.id.btn_submit).performClick();
        assertEquals(reg.getString(R.string.type_verification_code),
                String.valueOf(((TextInputLayout) reg.findViewById(R.id.til_code)).getError()));

        ((EditText) reg.findViewById(R.id.edit_code)).setText("pass1");
        // Each photo button is followed by TestSupport.cropInto on the same activity before the
        // next button is pressed.
        reg.clickCarPhoto(null);
        TestSupport.cropInto(reg);
        reg.clickIdPhoto(null);
        TestSupport.cropInto(reg);
        ((EditText) reg.findViewById(R.id.edit_car_year)).setText("");
        // With only two photos chosen and the year emptied, submitting sends nothing to the
        // server.
        reg.findViewById(R.id.btn_submit).performClick();
        assertTrue(server.drivers.isEmpty());

        reg.clickTehPasp(null);
        TestSupport.cropInto(reg);
        // Once the third photo is chosen, submitting gets as far as the empty year and reports it
        // on til_car_year.
        reg.findViewById(R.id.btn_submit).performClick();
        assertEquals(reg.getString(R.string.type_year),
                String.valueOf(((TextInputLayout) reg.findViewById(R.id.til_car_year)).getError()));
        ((EditText) reg.findViewById(R.id.edit_car_year)).setText("2015");
        // With the network down, a complete form fails with the generic error toast and no next
        // screen is started.
        TestSupport.withoutNetwork(() -> {
            reg.findViewById(R.id.btn_submit).performClick();
            TestSupport.waitFor(() -> "Произошла ошибка! Попробуйте позже. ".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertNull(shadowOf(reg).peekNextStartedActivity());
        // Submitting the same form again with the network up clears the year error and creates the
        // driver with the entered phone, the year and all three photos.
        reg.findViewById(R.id.btn_submit).performClick();
        assertNull(((TextInputLayout) reg.findViewById(R.id.til_car_year)).getError());
        TestSupport.waitFor(() -> !server.drivers.isEmpty());
        TaxiServer.Driver driver = server.drivers.values().iterator().next();
        assertEquals("0555123456", driver.username);
        assertEquals("2015", driver.year);
        assertEquals(3, driver.photos.size());
        TestSupport.waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        // The verification code typed earlier is handed to ConnectionActivity as the password.
        assertEquals("pass1", next.getStringExtra("password"));
    }

    @Test
    public void aRefusedTokenOnAnyCallEndsTheSession() {
        TestSupport.loggedInDriver(server);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting until MainActivity has stored a status ensures its start-up calls have finished
        // before the token is swapped.
        TestSupport.waitFor(() -> TestSupport.prefs("status_prefs").contains("status"));
        // commit writes synchronously, so the next server call already sends "stale".
        TestSupport.prefs("auth_prefs").edit().putString("auth_token", "stale").commit();
        // The status toggle makes a server call with the stale token. Its refusal removes the
        // token, finishes the screen and starts WelcomeActivity.
        main.findViewById(R.id.status_toggle).performClick();
        TestSupport.waitFor(main::isFinishing);
        assertFalse(TestSupport.prefs("auth_prefs").contains("auth_token"));
        Intent next;
        // Other activities can be started before WelcomeActivity, so the queue is drained until
        // WelcomeActivity is found or the queue is empty.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(WelcomeActivity.class.getName()));
        assertNotNull(next);
    }
}
