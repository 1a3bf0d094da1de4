package kg.onlinetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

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
        ShadowSettings.setCanDrawOverlays(true);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.next_button).performClick();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DetectGPSLocationCheckTokenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", app.getSharedPreferences("city_prefs", 0).getString("city", ""));
    }
}
