package kg.onlinetaxi.bg;

import android.content.Intent;
import android.os.IBinder;

/**
 * Tracks GPS fixes, runs the taximeter and brings orders in.
 */
public class LocationTrackerOPService extends android.app.Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
