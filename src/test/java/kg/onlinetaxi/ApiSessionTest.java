package kg.onlinetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kg.onlinetaxi.retrofit.objects.SettlementsResponse;
import kg.onlinetaxi.utils.MyApp;
import retrofit2.Response;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiSessionTest {

    @Test
    public void aCallCarriesTheStoredTokenAndAWrongOneEndsTheSession() throws Exception {
        TaxiServer server = TestSupport.server();
        TestSupport.loggedInDriver(server);
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();

        Response<SettlementsResponse> answer = app.getApiService().getSettlements().execute();
        assertEquals(200, answer.code());
        assertEquals("Такси", answer.body().getData().get(0).getTitle());

        // commit writes synchronously, so the very next call already carries the stale token.
        TestSupport.prefs("auth_prefs").edit().putString("auth_token", "stale").commit();
        assertEquals(401, app.getApiService().getSettlements().execute().code());
        assertFalse(TestSupport.prefs("auth_prefs").contains("auth_token"));
        boolean broadcast = false;
        // Every broadcast is scanned, because the app may send others besides session_expired.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) broadcast |= "session_expired".equals(sent.getAction());
        assertTrue(broadcast);
    }
}
