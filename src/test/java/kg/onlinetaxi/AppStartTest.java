/*
 * Drives the first screen and the application start on Robolectric. The first test runs
 * WelcomeActivity twice. With the overlay permission refused, its dialog's positive button opens
 * settings, and a cancelled return finishes the screen. With the permission granted, the next
 * button opens the token check and stores city "1". The second test seeds the address store and a
 * stored app version, reruns MyApp.onCreate, and expects an empty store and the version reset to
 * -1.
 */
package kg.onlinetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import kg.onlinetaxi.db.MyAddresses;
import kg.onlinetaxi.login.DetectGPSLocationCheckTokenActivity;
import kg.onlinetaxi.login.WelcomeActivity;
import kg.onlinetaxi.utils.MyApp;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void welcomeNextWhileOnlineOpensTheTokenCheck() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(false);
        WelcomeActivity refused = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the settings request is in the started list before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(refused).getNextStartedActivityForResult().intent;
        // A cancelled result from settings stands for the driver leaving the permission off.
        shadowOf(refused).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.next_button).performClick();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DetectGPSLocationCheckTokenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", app.getSharedPreferences("city_prefs", 0).getString("city", ""));
    }

    @Test
    public void aStoredAppVersionWipesTheStoreOnceAtStart() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // One saved address gives the count check below something that must disappear.
        app.boxStore.boxFor(MyAddresses.class).put(new MyAddresses(null, "Базар", 40.26, 72.13));
        SharedPreferences appPrefs = app.getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", 0);
        appPrefs.edit().putInt("last_app_version", 116).commit();
        // The store is closed first, so the second onCreate starts from a closed store as a fresh
        // process would.
        app.boxStore.close();

        app.onCreate();
        assertEquals(0, app.boxStore.boxFor(MyAddresses.class).count());
        assertEquals(-1, appPrefs.getInt("last_app_version", 0));
    }
}
