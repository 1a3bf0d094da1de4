/*
 * Broadcast handler that restarts LocationTrackerOPService only when the service is not running, a
 * non-empty auth token is stored in auth_prefs and a customer id is saved in
 * order_save_preferences. A missing preference reads as "" and so counts as absent, which blocks
 * the restart.
 */
package kg.onlinetaxi.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import kg.onlinetaxi.utils.HF;

public class RestartOrderProcessReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences authSharedPreferences = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        String authToken = authSharedPreferences.getString("auth_token", "");
        if (!HF.isServiceRunning(context, LocationTrackerOPService.class) && !authToken.equals("")) {
            SharedPreferences orderProcessSharedPreferences = context.getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);
            String customerId = orderProcessSharedPreferences.getString("customer_id", "");
            if (!customerId.equals("")) {
                Intent serviceIntent = new Intent(context.getApplicationContext(), LocationTrackerOPService.class);
                // From Android O on, a start from the background has to go through
                // startForegroundService, and the service must then call startForeground shortly
                // afterwards or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        }
    }
}
