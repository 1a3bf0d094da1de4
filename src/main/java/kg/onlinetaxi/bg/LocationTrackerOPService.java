/*
 * Turns GPS fixes into a stored and broadcast position, runs a per-second taximeter for the active
 * order, and posts the latest stored position to the server on a fixed period. The timers, the
 * location callbacks and the handling of each server answer all run on the main-looper handler.
 * Only the HTTP exchange runs on a single background thread, and it hands its parsed answer back
 * through that handler. Intent actions in onStartCommand start, freeze and clear the meter. Each
 * tick, each counted fix and each meter start reprices the order and rebuilds the ongoing
 * notification. The server's answer replaces the stored tariffs, surcharge regions and offered
 * orders, and can end a cancelled order or open the alarm screen.
 */
package kg.onlinetaxi.bg;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.Box;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.ClientMessage_;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.Message_;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.Helper;
import kg.onlinetaxi.includes.model.DoplataRegion;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.main.MainActivity;
import kg.onlinetaxi.main.NewOrderActivity;
import kg.onlinetaxi.main.OrderProcessActivity;
import kg.onlinetaxi.main.emergency.EmergencyCallActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs while the driver works. It tracks GPS fixes (saved to "my_last_location_prefs" and
 * broadcast as "location_update"), runs the taximeter of the order in progress into
 * "order_save_preferences", and reports the position to the server every REPORT_PERIOD_MS: the
 * answer keeps StudentsProvider equal to the orders offered and brings tariffs, surcharge regions,
 * messages, events and alarms.
 */
public class LocationTrackerOPService extends Service {
    /**
     * Action of the broadcast that onDestroy sends to RestartServerPositionReceiver, but only when
     * the service is stopped by something other than action_exit.
     */
    static final String RESTART_ACTION = "kg.onlinetaxi.RESTART_SERVER_POSITION";
    /**
     * Pause between two position reports; the first report runs as soon as onCreate posts
     * reportTick.
     */
    private static final long REPORT_PERIOD_MS = 10 * HF.second;
    /** Moving faster than this (m/s) ends waiting. */
    private static final float WAITING_ENDS_SPEED = 3f;

    /**
     * meterTick, reportTick and onNews all run on this main-looper handler, so the meter flags and
     * the order preferences are only changed from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread sends reports one after another; a slow request delays the next
     * reports instead of overlapping with them.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private SharedPreferences orderPrefs, lastLocationPrefs, statusPrefs;
    /**
     * Previous fix counted into the current meter; startMeter sets it to null so that the first
     * fix after a start only becomes the anchor and adds no distance.
     */
    private Location lastFix;
    /**
     * meterRunning is true from startMeter until clearMeter. meterFrozen (end_order_service) halts
     * ticks and distance but keeps meterRunning, so the notification still shows the price.
     * exiting is set only by action_exit.
     */
    private boolean meterRunning, meterFrozen, exiting;

    /**
     * Registered in onCreate for the GPS provider with zero minimum time and distance, so each fix
     * the provider delivers reaches onFix.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        /** GPS turned off: the alert clip, while the "gps_sounds" setting is on. */
        @Override
        public void onProviderDisabled(String provider) {
            // The setting counts as off when it was never stored.
            if (getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", MODE_PRIVATE).getBoolean("gps_sounds", false)) {
                ((MyApp) getApplication()).addIntoPlayList(R.raw.sygnal);
            }
        }
    };

    /**
     * Each run adds one second to the trip, and also to waiting while isWaiting holds, then
     * reprices and schedules itself again; for example, 90 runs with waiting on for the last 30
     * leave orderTimeInSeconds 90 and waitingTimeInSeconds 30.
     */
    private final Runnable meterTick = new Runnable() {
        @Override
        public void run() {
            // Returning without a new post ends the chain; only startMeter starts a new one.
            if (!meterRunning || meterFrozen) return;
            SharedPreferences.Editor editor = orderPrefs.edit()
                    .putInt("orderTimeInSeconds", orderPrefs.getInt("orderTimeInSeconds", 0) + 1);
            if (orderPrefs.getBoolean("isWaiting", false)) {
                editor.putInt("waitingTimeInSeconds", orderPrefs.getInt("waitingTimeInSeconds", 0) + 1);
            }
            // apply() updates the in-memory preferences at once, so updatePrice below already
            // reads the new counts.
            editor.apply();
            updatePrice();
            handler.postDelayed(this, HF.second);
        }
    };

    /**
     * Posts itself again whether or not reportPosition sent anything, so reports go on until
     * onDestroy removes all callbacks.
     */
    private final Runnable reportTick = new Runnable() {
        @Override
        public void run() {
            reportPosition();
            handler.postDelayed(this, REPORT_PERIOD_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        orderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);
        statusPrefs = getSharedPreferences("status_prefs", MODE_PRIVATE);
        // notification() reads meterRunning, which is still false here, so the first notification
        // shows the driver status text.
        startForeground(HF.ORDER_IN_PROCESS_NOTIFICATION_ID, notification());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Fixes are requested only when a location permission is granted; without one, onFix never
        // runs and reportPosition can only send a position stored in an earlier run.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
        // The first report runs on the next pass of the main loop rather than after a full period.
        handler.post(reportTick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this START_STICKY service; the second
        // branch below uses that case.
        String action = intent == null ? null : intent.getAction();
        // Read once up front for the restart branch; statuses 4 and 13 are the ones treated as a
        // trip in progress.
        int orderStatus = orderPrefs.getInt("order_status", 0);
        if ("start_order".equals(action)) {
            startMeter(intent);
        } else if (action == null && !meterRunning && !orderPrefs.getString("customer_id", "").equals("")
                && (orderStatus == 4 || orderStatus == 13)) {
            // restarted (by the system or a restart receiver) during a trip: the meter goes on
            // from the stored figures
            startMeter(new Intent());
        } else if ("start_waiting".equals(action)) {
            // Only the flag is set here: meterTick then counts waiting seconds, and addSegment
            // clears the flag once the car moves faster than WAITING_ENDS_SPEED.
            orderPrefs.edit().putBoolean("isWaiting", true).apply();
        } else if ("end_order_service".equals(action)) {
            // meterRunning stays true, so a later start_order resumes this meter, because
            // startMeter only returns early when the meter runs and is not frozen.
            meterFrozen = true;
            handler.removeCallbacks(meterTick);
        } else if ("clear_order_service".equals(action)) {
            // Ends the order's meter and removes its figures from the preferences.
            clearMeter();
        } else if ("action_exit".equals(action)) {
            // Set before stopping so that onDestroy sends no restart broadcast and onNews ignores
            // answers that arrive late.
            exiting = true;
            stopForeground(true);
            stopSelf();
        }
        // Asks the system to recreate the service after it is killed, which delivers the null
        // intent handled above.
        return START_STICKY;
    }

    /**
     * A new order starts from zero with the waiting time at the client; a screen created again
     * during the same order only resumes the meter.
     */
    private void startMeter(Intent intent) {
        // Returns early so that a repeated start_order on a running meter resets nothing; a frozen
        // or stopped meter goes on to restart.
        if (meterRunning && !meterFrozen) return;
        SharedPreferences.Editor editor = orderPrefs.edit();
        // orderTimeInSeconds of 0 marks a fresh order, so distance, waiting and region figures are
        // reset. A nonzero value means a resumed order, and the stored figures are kept.
        if (orderPrefs.getInt("orderTimeInSeconds", 0) == 0) {
            editor.putFloat("total_distance", 0).putBoolean("isWaiting", false)
                    .remove("current_doplata_region_id").remove("HIGHEST_DOPLATA_REGION_ID")
                    .remove("ORDER_DISTANCE_AREA_PRICED_USED_KM").remove("ORDER_DISTANCE_SUM");
        }
        // An explicit waitingSeconds extra overrides the stored waiting time, both for a fresh
        // order and for a resumed one.
        if (intent.hasExtra("waitingSeconds")) {
            editor.putInt("waitingTimeInSeconds", intent.getIntExtra("waitingSeconds", 0));
        }
        editor.apply();
        meterRunning = true;
        meterFrozen = false;
        // No segment is counted from a fix taken while the meter was stopped or frozen.
        lastFix = null;
        updatePrice();
        // Any pending tick is removed before a new one is posted, so only one chain runs; two
        // chains would add two seconds per second.
        handler.removeCallbacks(meterTick);
        handler.postDelayed(meterTick, HF.second);
    }

    /** The order is over: its meter and its client chat end with it. */
    private void clearMeter() {
        ((MyApp) getApplication()).boxStore.boxFor(ClientMessage.class).removeAll();
        // With meterRunning false, later ticks and fixes stop counting, and the notification built
        // below shows the status text.
        meterRunning = false;
        meterFrozen = false;
        handler.removeCallbacks(meterTick);
        // Only distance, waiting and region keys are removed here; the time counters are left as
        // they are.
        orderPrefs.edit().remove("total_distance").remove("isWaiting").remove("current_doplata_region_id")
                .remove("HIGHEST_DOPLATA_REGION_ID").remove("ORDER_DISTANCE_AREA_PRICED_USED_KM")
                .remove("ORDER_DISTANCE_SUM").apply();
        startForeground(HF.ORDER_IN_PROCESS_NOTIFICATION_ID, notification());
    }

    /**
     * The server cancelled the driver's order: it ends as a finished one does, and the driver is
     * handed over (ConnectionActivity) to the main screen, which tells of the cancellation.
     */
    private void endCancelledOrder() {
        // The stored order is cleared before clearMeter, so the notification that clearMeter
        // rebuilds no longer reflects the cancelled trip.
        OrderProcessActivity.clearStoredOrder(orderPrefs);
        orderPrefs.edit().remove("start_page_order_time").apply();
        clearMeter();
        Intent connection = new Intent(this, ConnectionActivity.class);
        // A service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        connection.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(connection);
    }

    /**
     * Every fix is stored and broadcast whether or not a meter runs; distance is added only while
     * the meter runs and is not frozen.
     */
    private void onFix(Location location) {
        // These keys are what reportPosition reads on its next run; latitude and longitude are
        // kept as floats.
        lastLocationPrefs.edit()
                .putFloat("lastLocation_lat", (float) location.getLatitude())
                .putFloat("lastLocation_lng", (float) location.getLongitude())
                .putFloat("lastLocation_bearing", location.getBearing())
                .putFloat("lastLocation_speed", location.getSpeed())
                .putFloat("lastLocation_accuracy", location.getAccuracy())
                .putLong("lastLocation_time", location.getTime())
                .putString("last_location_provider", location.getProvider())
                .apply();
        Intent update = new Intent("location_update");
        update.putExtra("lastLocation_lat", (float) location.getLatitude());
        update.putExtra("lastLocation_lng", (float) location.getLongitude());
        update.putExtra("lastLocation_bearing", location.getBearing());
        update.putExtra("lastLocation_speed", location.getSpeed());
        update.putExtra("lastLocation_accuracy", location.getAccuracy());
        update.putExtra("lastLocation_time", location.getTime());
        update.putExtra("last_location_provider", location.getProvider());
        // The broadcast carries the same values as the stored keys, so listeners need not read the
        // preferences.
        sendBroadcast(update);

        if (meterRunning && !meterFrozen) {
            // The first fix after startMeter has no predecessor and only becomes lastFix.
            if (lastFix != null) addSegment(lastFix, location);
            lastFix = location;
            updatePrice();
        }
    }

    /**
     * Adds the way from one fix to the next to the order, ends waiting once the car moves, and
     * follows the surcharge regions the car is in.
     */
    private void addSegment(Location from, Location to) {
        float metres = from.distanceTo(to);
        long millis = to.getTime() - from.getTime();
        // The speed comes from the fix when it has one, and otherwise is the mean over the
        // segment. For example, 50 m in 10 000 ms gives 5 m/s, which ends waiting. Zero or
        // negative elapsed time gives 0 instead of dividing by zero.
        float speed = to.hasSpeed() ? to.getSpeed() : millis > 0 ? metres * 1000f / millis : 0;
        SharedPreferences.Editor editor = orderPrefs.edit();
        if (orderPrefs.getBoolean("isWaiting", false) && speed > WAITING_ENDS_SPEED) {
            editor.putBoolean("isWaiting", false);
        }
        double km = metres / 1000.0;
        // total_distance holds kilometres, including those also counted in an area-priced region;
        // for example, a 250 m segment adds 0.25.
        editor.putFloat("total_distance", (float) (orderPrefs.getFloat("total_distance", 0) + km));

        LatLng point = new LatLng(to.getLatitude(), to.getLongitude());
        DoplataRegion current = null;
        List<DoplataRegion> regions = readRegions();
        // When regions overlap, the last matching one in iteration order wins, and that order
        // comes from a HashSet.
        for (DoplataRegion region : regions) {
            if (region.contains(point)) current = region;
        }
        if (current == null) {
            // Leaving every region clears only the current id; the highest region reached stays
            // recorded.
            editor.remove("current_doplata_region_id");
        } else {
            editor.putString("current_doplata_region_id", current.region_id);
            DoplataRegion highest = null;
            // The default "none" is meant to match no region, so the first region entered becomes
            // the highest.
            String highestId = orderPrefs.getString("HIGHEST_DOPLATA_REGION_ID", "none");
            for (DoplataRegion region : regions) if (region.region_id.equals(highestId)) highest = region;
            // The highest region changes only to one with a larger sum. If the stored highest id
            // is no longer among the regions, because onNews replaced them, the current region
            // takes its place.
            if (highest == null || current.sum > highest.sum) {
                editor.putString("HIGHEST_DOPLATA_REGION_ID", current.region_id);
            }
            // Area-priced km share one per-order allowance across all area-priced regions. For
            // example, with a maximum of 5, 4.8 already used and a 0.5 km segment, only 0.2 km is
            // added at area_km_price. Once the allowance is used up, max(0, …) keeps each further
            // addition at zero.
            if ("area_priced".equals(current.type)) {
                float used = orderPrefs.getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0);
                double areaKm = Math.max(0, Math.min(km, current.area_priced_max_km - used));
                editor.putFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", (float) (used + areaKm))
                        .putFloat("ORDER_DISTANCE_SUM", (float) (orderPrefs.getFloat("ORDER_DISTANCE_SUM", 0)
                                + areaKm * current.area_km_price));
            }
        }
        editor.apply();
    }

    /** The regions in "doplata_regions_strings", as OrderProcessActivity reads them. */
    private List<DoplataRegion> readRegions() {
        // The regions are parsed anew for each counted fix, so a list replaced by onNews applies
        // from the next fix.
        List<DoplataRegion> regions = new ArrayList<>();
        Set<String> strings = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_doplataPrefs", MODE_PRIVATE)
                .getStringSet("doplata_regions_strings", new HashSet<String>());
        for (String json : strings) {
            try {
                JSONObject r = new JSONObject(json);
                JSONArray pointsJson = new JSONArray(r.getString("points"));
                ArrayList<LatLng> points = new ArrayList<>();
                for (int k = 0; k < pointsJson.length(); k++) {
                    points.add(new LatLng(pointsJson.getJSONObject(k).getDouble("lat"), pointsJson.getJSONObject(k).getDouble("lon")));
                }
                regions.add(new DoplataRegion(r.getString("title"), r.getString("type"), r.getString("region_id"),
                        r.getInt("sum"), points, r.optString("comment", ""), r.optDouble("area_km_price", 0),
                        r.optDouble("area_priced_max_km", 0)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return regions;
    }

    /**
     * The fare from the order's tariff (or "tariff_prefs" and Constants without one): the initial
     * price, the km beyond free_km (those in an area-priced region at that region's price), the
     * waiting minutes beyond Constants.FREE_WAITING_MINUTES and the minutes of the trip.
     */
    private void updatePrice() {
        // Without a tariff the price comes from tariff_prefs, falling back to Constants, and
        // perMin and freeKm stay 0.
        SharedPreferences tariffSP = getSharedPreferences("tariff_prefs", MODE_PRIVATE);
        double initial = tariffSP.getInt("initial_price", Constants.INITIAL_PRICE);
        double perKm = tariffSP.getInt("for_km", Constants.FOR_KM);
        double waitMin = HF.getWaitPrice(this);
        double perMin = 0, freeKm = 0;
        int tariffId = orderPrefs.getInt("order_tariff_id", 0);
        // An order_tariff_id of 0 means no tariff; an id not found in the box also keeps the
        // defaults.
        if (tariffId != 0) {
            List<Tariff> found = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query()
                    .equal(Tariff_.siteId, tariffId).build().find();
            if (found.size() > 0) {
                Tariff t = found.get(0);
                initial = t.initial_price;
                perKm = t.per_km_price;
                waitMin = t.wait_min_price;
                perMin = t.per_min_price;
                freeKm = t.free_km;
            }
        }
        // Area-priced km are taken out of the per-km part and charged only through
        // ORDER_DISTANCE_SUM. For example, with 10 km in all, 3 of them area-priced and freeKm 2,
        // the per-km part charges 5 km.
        double km = orderPrefs.getFloat("total_distance", 0);
        double areaKm = orderPrefs.getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0);
        // Integer division truncates to whole minutes: 119 seconds count as 1 minute.
        int waitingMinutes = orderPrefs.getInt("waitingTimeInSeconds", 0) / 60;
        int tripMinutes = orderPrefs.getInt("orderTimeInSeconds", 0) / 60;
        double price = initial
                + Math.max(0, km - freeKm - areaKm) * perKm
                + orderPrefs.getFloat("ORDER_DISTANCE_SUM", 0)
                + Math.max(0, waitingMinutes - Constants.FREE_WAITING_MINUTES) * waitMin
                + tripMinutes * perMin;
        // Rounded to the nearest whole unit, so 123.5 becomes 124.
        int total = (int) Math.round(price);
        int totalOrFix = total;
        try {
            // An empty or non-numeric fixed_price keeps the meter's total. A fixed price replaces
            // only total_price_or_fix, and total_price stays the metered amount.
            totalOrFix = Integer.parseInt(orderPrefs.getString("fixed_price", ""));
        } catch (NumberFormatException e) {
            // no fixed price: the meter's price
        }
        orderPrefs.edit().putInt("total_price", total).putInt("total_price_or_fix", totalOrFix).apply();
        // Because updatePrice runs on every tick, the notification is refreshed about once per
        // second during a trip.
        startForeground(HF.ORDER_IN_PROCESS_NOTIFICATION_ID, notification());
    }

    private Notification notification() {
        // During a meter the text shows the price and distance. Otherwise it shows on_line for
        // status "12", and busy for any other status, including an unset one.
        String text = meterRunning
                ? orderPrefs.getInt("total_price", 0) + " " + getString(R.string.s) + ", "
                + HF.round(orderPrefs.getFloat("total_distance", 0), 2) + " " + getString(R.string.km)
                : getString("12".equals(statusPrefs.getString("status", "")) ? R.string.on_line : R.string.busy);
        // Tapping the notification opens MainActivity; Android 12 and later require an explicit
        // mutability flag on a PendingIntent.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "low_importance_channel_id")
                .setSmallIcon(R.mipmap.ic_order_to_place)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    // ---- the position report -------------------------------------------------------------------

    private void reportPosition() {
        // The body is built on the main thread so that the worker never reads preferences. Nothing
        // is sent without a token or before any position was stored, and the last stored position
        // is sent however old it is.
        final String token = getSharedPreferences("auth_prefs", MODE_PRIVATE).getString("auth_token", "");
        if (token.equals("") || !lastLocationPrefs.contains("lastLocation_lat")) return;
        final JSONObject body = new JSONObject();
        try {
            body.put("latitude", lastLocationPrefs.getFloat("lastLocation_lat", 0));
            body.put("longitude", lastLocationPrefs.getFloat("lastLocation_lng", 0));
            body.put("bearing", lastLocationPrefs.getFloat("lastLocation_bearing", 0));
            body.put("speed", lastLocationPrefs.getFloat("lastLocation_speed", 0));
        } catch (JSONException e) {
            return;
        }
        network.execute(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(ApiUrl.DRIVER_POSITION_API).openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                // The stored token goes as the Authorization header exactly as it is stored.
                con.setRequestProperty("Authorization", token);
                try (OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream(), "UTF-8")) {
                    writer.write(body.toString());
                }
                int code = con.getResponseCode();
                // On 401 or 403 the session-expired broadcast is the only effect; the answer is
                // not read.
                if (code == 401 || code == 403) {
                    sendBroadcast(new Intent("show_session_expired"));
                    return;
                }
                StringBuilder answer = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        code == 200 ? con.getInputStream() : con.getErrorStream(), "UTF-8"))) {
                    for (String line; (line = reader.readLine()) != null; ) answer.append(line);
                }
                final JSONObject json = new JSONObject(answer.toString());
                // onNews is posted to the main handler so that it runs between ticks and fixes,
                // never alongside them.
                if (json.optBoolean("success")) handler.post(() -> onNews(json));
            } catch (Exception e) {
                // Any failure, whether network or JSON, is logged and dropped; the next period
                // simply tries again.
                Log.e(MyApp.LOG_TAG, "position report: " + e);
            }
        });
    }

    private void onNews(JSONObject news) {
        // Answers that arrive after action_exit are ignored.
        if (exiting) return;
        // The steps run in this order, and a missing or mistyped key throws and skips every later
        // step. For example, a missing "tariffs" leaves the orders updated but regions, messages
        // and the alarm untouched.
        try {
            syncOrders(news.getJSONArray("orders"));
            storeTariffs(news.getJSONArray("tariffs"));
            Set<String> regions = new HashSet<>();
            JSONArray regionArray = news.getJSONArray("doplata_regions");
            // Each region is kept as its raw JSON string, and the new set fully replaces the old
            // one; readRegions parses them on each fix.
            for (int i = 0; i < regionArray.length(); i++) regions.add(regionArray.getJSONObject(i).toString());
            getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_doplataPrefs", MODE_PRIVATE).edit()
                    .putStringSet("doplata_regions_strings", regions).apply();
            getSharedPreferences("new_version", MODE_PRIVATE).edit().putInt("version_code", news.getInt("new_version")).apply();
            getSharedPreferences("events", MODE_PRIVATE).edit().putInt("unread_events_count", news.getInt("unread_events_count")).apply();
            getSharedPreferences("kg.onlinetaxi.alfakyzylkyia", MODE_PRIVATE).edit()
                    .putInt("order_skip_time", news.getInt("order_skip_time")).apply();
            getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", MODE_PRIVATE).edit()
                    .putBoolean("USE_FEATURE_ORDER_TO_MY_POINT", news.getBoolean("use_feature_order_to_my_point")).apply();
            getSharedPreferences("auth_prefs", MODE_PRIVATE).edit()
                    .putBoolean("car_photo_required", news.getBoolean("car_photo_required"))
                    .putBoolean("id_photo_required", news.getBoolean("id_photo_required"))
                    .putBoolean("tp_photo_required", news.getBoolean("tp_photo_required")).apply();
            // The address is stored for the main screen before endCancelledOrder hands over to it.
            if (news.has("cancelled_order_address")) {
                statusPrefs.edit().putString("ORDER_TO_ADDRESS_CANCELLED", news.getString("cancelled_order_address")).apply();
                endCancelledOrder();
            }
            // Both arrays are stored first, and one broadcast then covers any new support or
            // client message.
            boolean newMessages = storeMessages(news.getJSONArray("support_messages"), news.getJSONArray("client_messages"));
            if (newMessages) sendBroadcast(new Intent("new_message"));
            // isNull is true both for a JSON null and for a missing key, so the alarm opens only
            // when an emergency object is present.
            if (!news.isNull("emergency")) showAlarm(news.getJSONObject("emergency"));
        } catch (JSONException e) {
            Log.e(MyApp.LOG_TAG, "position report answer: " + e);
        }
    }

    /**
     * Keeps StudentsProvider's rows equal to the orders offered; the first new one opens
     * NewOrderActivity, the others wait in the list. A missing position (-1) is stored as "-1", as
     * the list reads it.
     */
    private void syncOrders(JSONArray offered) throws JSONException {
        // Stored ids are read once; new offered orders are inserted, and stored orders no longer
        // offered are deleted afterwards.
        boolean popupOpened = false;
        Set<String> stored = new HashSet<>();
        try (Cursor cursor = getContentResolver().query(StudentsProvider.CONTENT_URI, null, null, null, null)) {
            // The query may return a null cursor, which counts as no stored orders.
            while (cursor != null && cursor.moveToNext()) {
                stored.add(cursor.getString(cursor.getColumnIndex(StudentsProvider.ORDER_ID)));
            }
        }
        Set<String> offeredIds = new HashSet<>();
        for (int i = 0; i < offered.length(); i++) {
            JSONObject order = offered.getJSONObject(i);
            String id = order.getString("order_id");
            offeredIds.add(id);
            // An order already stored is kept as it is, even if its fields changed on the server.
            if (stored.contains(id)) continue;
            ContentValues row = new ContentValues();
            row.put(StudentsProvider.ORDER_ID, id);
            row.put(StudentsProvider.TELEPHONE, order.getString("telephone"));
            row.put(StudentsProvider.ADDRESS, order.getString("address"));
            // A -1 coordinate is stored as the text "-1"; any other value is stored as the
            // server's string form of the number.
            row.put(StudentsProvider.LONGITUDE, order.getDouble("longitude") == -1 ? "-1" : order.getString("longitude"));
            row.put(StudentsProvider.LATITUDE, order.getDouble("latitude") == -1 ? "-1" : order.getString("latitude"));
            row.put(StudentsProvider.USER_TYPE, order.getString("user_type"));
            row.put(StudentsProvider.CLIENT_ID, order.getString("client_id"));
            row.put(StudentsProvider.TARIFF_ID, order.getString("tariff_id"));
            row.put(StudentsProvider.CREATED_AT, order.getString("created_at"));
            row.put(StudentsProvider.ROUTE, order.getString("route"));
            row.put(StudentsProvider.FIXED_PRICE, order.getString("fixed_price"));
            getContentResolver().insert(StudentsProvider.CONTENT_URI, row);
            // A popup opens only for status "12", with no current customer and NewOrderActivity
            // not already open, and at most once per answer.
            if (!popupOpened && "12".equals(statusPrefs.getString("status", "")) && orderPrefs.getString("customer_id", "").equals("")
                    && !NewOrderActivity.activityOpened) {
                popupOpened = true;
                Intent popup = new Intent(this, NewOrderActivity.class);
                popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popup.putExtra("customer_id", id);
                popup.putExtra("address", order.getString("address"));
                popup.putExtra("user_type", order.getString("user_type"));
                popup.putExtra("payment_type", order.getInt("payment_type"));
                popup.putExtra("tariff_id", order.getString("tariff_id"));
                // In the popup a missing coordinate (-1) becomes 0.
                popup.putExtra("lat", order.getDouble("latitude") == -1 ? 0 : order.getDouble("latitude"));
                popup.putExtra("lon", order.getDouble("longitude") == -1 ? 0 : order.getDouble("longitude"));
                popup.putExtra("route", order.getString("route"));
                popup.putExtra("fixed_price", order.getString("fixed_price"));
                startActivity(popup);
            }
        }
        for (String id : stored) {
            if (!offeredIds.contains(id)) {
                // Rows are deleted by ORDER_ID, one delete per order that is no longer offered.
                getContentResolver().delete(StudentsProvider.CONTENT_URI, StudentsProvider.ORDER_ID + " = ?", new String[]{id});
            }
        }
    }

    private void storeTariffs(JSONArray tariffs) throws JSONException {
        // Tariffs are matched by siteId. Reusing the stored box id makes put overwrite the old
        // tariff instead of adding a second one, and tariffs absent from the answer stay in the
        // box.
        Box<Tariff> box = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
        for (int i = 0; i < tariffs.length(); i++) {
            JSONObject t = tariffs.getJSONObject(i);
            // Missing price fields fall back to Constants, and the remaining ones fall back to 0
            // or false.
            Tariff tariff = new Tariff(t.getInt("id"), t.getString("title"), t.optDouble("initial_price", Constants.INITIAL_PRICE),
                    t.optDouble("per_km_price", Constants.FOR_KM), t.optDouble("wait_min_price", Constants.WAIT_PRICE), t.optDouble("per_min_price", 0),
                    t.optDouble("allowance", 0), t.optDouble("free_km", 0), t.optBoolean("send_to_all_drivers", false));
            Tariff old = box.query().equal(Tariff_.siteId, tariff.siteId).build().findFirst();
            if (old != null) tariff.id = old.id;
            box.put(tariff);
        }
    }

    /**
     * A message is inserted only if its server id is not yet stored; stored messages, including
     * their read flags, are not updated. The method returns true when at least one message was
     * inserted.
     */
    private boolean storeMessages(JSONArray support, JSONArray client) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat(Helper.ymdTHmsSString, Locale.US);
        Box<Message> messages = ((MyApp) getApplication()).boxStore.boxFor(Message.class);
        Box<ClientMessage> clientMessages = ((MyApp) getApplication()).boxStore.boxFor(ClientMessage.class);
        boolean any = false;
        for (int i = 0; i < support.length(); i++) {
            JSONObject m = support.getJSONObject(i);
            if (messages.query().equal(Message_.siteId, m.getLong("id")).build().count() > 0) continue;
            messages.put(new Message(m.getLong("id"), m.getString("message"), m.getBoolean("from_admin"),
                    parseDate(format, m.getString("created_at")), m.getBoolean("read")));
            any = true;
        }
        for (int i = 0; i < client.length(); i++) {
            JSONObject m = client.getJSONObject(i);
            if (clientMessages.query().equal(ClientMessage_.siteId, m.getLong("id")).build().count() > 0) continue;
            // The leading 0L is the local id, so ObjectBox stores the message as a new object and
            // assigns its id.
            clientMessages.put(new ClientMessage(0L, m.getLong("id"), m.getString("message"), m.getString("mtype"),
                    m.getBoolean("driver_read"), false, parseDate(format, m.getString("created_at"))));
            any = true;
        }
        return any;
    }

    /**
     * A created_at that fails to parse becomes the current time, so the message is still stored.
     */
    private static Date parseDate(SimpleDateFormat format, String text) {
        try {
            return format.parse(text);
        } catch (java.text.ParseException e) {
            return new Date();
        }
    }

    /** An alarm from another board: kept in "emergency" and shown on EmergencyCallActivity. */
    private void showAlarm(JSONObject alarm) throws JSONException {
        // The fields are kept as strings; getString gives numeric values in their text form.
        getSharedPreferences("emergency", MODE_PRIVATE).edit()
                .putString("name", alarm.getString("name"))
                .putString("board", alarm.getString("board"))
                .putString("telephone", alarm.getString("telephone"))
                .putString("latitude", alarm.getString("latitude"))
                .putString("longitude", alarm.getString("longitude"))
                .putString("bearing", alarm.getString("bearing"))
                .apply();
        // The alarm screen is started again for each answer that carries an emergency object.
        startActivity(new Intent(this, EmergencyCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onDestroy() {
        // Removes pending ticks, reports and any onNews already posted by the worker.
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(locationListener);
        // shutdown lets a report that is already running finish, but accepts no new ones.
        network.shutdown();
        // exiting is false when the system or anything other than action_exit stopped the service.
        if (!exiting) {
            // stopped by the system: RestartServerPositionReceiver brings it back
            sendBroadcast(new Intent(RESTART_ACTION).setClass(this, RestartServerPositionReceiver.class));
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
