/*
 * Restarts LocationTrackerOPService whenever it is not running, with no check of login or a saved
 * order, and starts it in the foreground on Android O and later.
 */
package kg.onlinetaxi.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kg.onlinetaxi.utils.HF;

public class RestartServerPositionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!HF.isServiceRunning(context, LocationTrackerOPService.class)) {
            Intent serviceIntent = new Intent(context, LocationTrackerOPService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
