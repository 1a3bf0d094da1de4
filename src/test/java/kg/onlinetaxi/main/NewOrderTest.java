/*
 * Checks the new-order pop-up: it shows the offered order's tariff and distance, counts down from
 * the configured skip time and closes at zero, and accepting passes the order on to the order
 * list. Each test builds the screen through popup, which seeds prefs, a tariff and the order
 * extras.
 */
package kg.onlinetaxi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.utils.MyApp;

@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    /**
     * Builds the pop-up for order 7 at 40.255, 72.13 with tariff 2. The last fix is 40.25, 72.13,
     * which is 0.005° of latitude or about 0.56 km away.
     */
    private NewOrderActivity popup() {
        // a pop-up comes over the lock screen (on an unlocked one the host calls back a null callback)
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        // Skip time 3 is the countdown start asserted as "3" below.
        TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia").edit().putInt("order_skip_time", 3).commit();
        TestSupport.prefs("my_last_location_prefs").edit().putFloat("lastLocation_lat", 40.25f)
                .putFloat("lastLocation_lng", 72.13f).putString("last_location_provider", "gps").commit();
        ((MyApp) RuntimeEnvironment.getApplication()).boxStore.boxFor(Tariff.class)
                .put(new Tariff(2, "Комфорт", 50, 15, 5, 1, 0, 1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOrderActivity.class)
                .putExtra("customer_id", "7").putExtra("address", "ул. Ленина 1").putExtra("user_type", "0")
                .putExtra("tariff_id", "2").putExtra("lat", 40.255).putExtra("lon", 72.13).putExtra("route", "");
        return Robolectric.buildActivity(NewOrderActivity.class, intent).setup().get();
    }

    @Test
    public void thePopUpShowsTheOrderCountsDownAndClosesAtZero() {
        NewOrderActivity screen = popup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Комфорт / 50 / 15", ((TextView) screen.findViewById(R.id.order_tariff)).getText().toString());
        TextView distance = screen.findViewById(R.id.order_distance_text);
        assertTrue(distance.getText().toString().endsWith(screen.getString(R.string.km)));
        // At this distance of about half a kilometre the text is drawn in app_green.
        assertEquals(screen.getResources().getColor(R.color.app_green), distance.getCurrentTextColor());
        assertEquals("3", ((TextView) screen.findViewById(R.id.countdown_timer_text)).getText().toString());

        // After 1 s the timer reads "2". After 3 more seconds (4 s in all, past the 3 s start) the
        // screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", ((TextView) screen.findViewById(R.id.countdown_timer_text)).getText().toString());
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acceptingHandsTheOrderToTheOrderList() {
        NewOrderActivity screen = popup();
        // Accept finishes the pop-up and forwards customer_id "7" and user_type "0" in the intent
        // that opens AvailableOrdersActivity.
        screen.findViewById(R.id.btn_accept).performClick();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AvailableOrdersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("customer_id"));
        assertEquals("0", next.getStringExtra("user_type"));
    }
}
