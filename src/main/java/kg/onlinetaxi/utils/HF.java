/*
 * Static helpers used by screens and the service: network, GPS and running-service checks, number
 * and time formatting, the price of a waiting minute, sorting offered orders by distance, and
 * building the list of voice clips that speak a price. The methods keep no state of their own
 * between calls. What they share are the constants and the three clip tables, which getVoiceResIds
 * reads through addVoiceUpTo999. The toast methods pass straight to Helper, and showDebugToast
 * adds only the debug-build check.
 */
package kg.onlinetaxi.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import kg.onlinetaxi.BuildConfig;
import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.Helper;
import kg.onlinetaxi.includes.model.AvailableOrder;

/**
 * Helper functions and constants shared by the screens and the service.
 */
public class HF {
    /**
     * One second in milliseconds.
     */
    public static final int second = 1000;
    public static final int ORDER_IN_PROCESS_NOTIFICATION_ID = 1001;
    /**
     * Stored in "order_type"; each equals the index of its label in the order-by dialog.
     */
    public static final int orders_ORDER_BY_TIME = 0;
    public static final int orders_ORDER_BY_LOCATION = 1;
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Parses the orders' created_at.
     */
    public static final SimpleDateFormat createdAtDF = new SimpleDateFormat(Helper.ymdTHmsSString, Locale.US);

    /**
     * Indexed by the number itself, 1 to 19. Slot 0 is never read, because addVoiceUpTo999 adds a
     * ones clip only when the rest is above zero.
     */
    private static final int[] ONES = {0, R.raw.n1, R.raw.n2, R.raw.n3, R.raw.n4, R.raw.n5, R.raw.n6, R.raw.n7,
            R.raw.n8, R.raw.n9, R.raw.n10, R.raw.n11, R.raw.n12, R.raw.n13, R.raw.n14, R.raw.n15, R.raw.n16,
            R.raw.n17, R.raw.n18, R.raw.n19};
    /**
     * Indexed by the tens digit. Slots 0 and 1 are never read, since anything below 20 is spoken
     * from ONES.
     */
    private static final int[] TENS = {0, 0, R.raw.n20, R.raw.n30, R.raw.n40, R.raw.n50, R.raw.n60, R.raw.n70,
            R.raw.n80, R.raw.n90};
    /**
     * Indexed by the hundreds digit, 1 to 9.
     */
    private static final int[] HUNDREDS = {0, R.raw.n100, R.raw.n200, R.raw.n300, R.raw.n400, R.raw.n500,
            R.raw.n600, R.raw.n700, R.raw.n800, R.raw.n900};

    /**
     * Reports false when there is no connectivity manager or no active network; only the active
     * network's connected state counts.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks the driver to turn GPS on when it is off.
     */
    public static void checkGPSEnabled(final Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no location manager there is nothing to check, so no dialog is shown.
        if (lm == null || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
        new AlertDialog.Builder(context)
                .setMessage("GPS выключен. Включите определение местоположения.")
                .setPositiveButton("Настройки", (dialog, which) ->
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Prepares a map for the screens: the plain road map, with the city map style that
     * Constants.DEFAULT_2GIS chooses (0, the default, keeps the normal map).
     */
    public static void dbGisMap(GoogleMap map, Context context) {
        map.setMapType(Constants.DEFAULT_2GIS == 0 ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_NONE);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by full class name. On recent Android getRunningServices lists only the caller's
        // own services, which is enough for the app's services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds half up: round(2.345, 2) is 2.35.
     */
    public static double round(double value, int places) {
        // A negative count would make Math.pow give a fraction that the long cast truncates to 0,
        // and the division below would then divide by zero.
        if (places < 0) throw new IllegalArgumentException();
        // places 0 gives factor 1 and rounds to a whole number; 2 gives 100, so 2.345 becomes
        // 234.5, rounds to 235 and divides back.
        long factor = (long) Math.pow(10, places);
        return (double) Math.round(value * factor) / factor;
    }

    /**
     * 3725 seconds become "01:02:05".
     */
    public static String getHHMMSS(int seconds) {
        // Trace for 3725: 3725 / 3600 = 1 hour, 3725 / 60 = 62 and 62 % 60 = 2 minutes, 3725 % 60
        // = 5 seconds.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The price of a waiting minute from "tariff_prefs", Constants.WAIT_PRICE when none is stored.
     */
    public static int getWaitPrice(Context context) {
        SharedPreferences tariffSP = context.getSharedPreferences("tariff_prefs", Context.MODE_PRIVATE);
        return tariffSP.getInt("wait_price", Constants.WAIT_PRICE);
    }

    /**
     * The raw clips that speak a sum: 1234 gives 1, thousand, 200, 30, 4 and "som".
     */
    public static ArrayList<Integer> getVoiceResIds(int sum) {
        ArrayList<Integer> ids = new ArrayList<>();
        // The thousands group is spoken first and followed by the thousand clip: for 1234 it is
        // 1234 / 1000 % 1000 = 1. Sums under 1000 skip this, and 0 gives only the som clip.
        if (sum >= 1000) {
            addVoiceUpTo999(ids, sum / 1000 % 1000);
            ids.add(R.raw.thousand);
        }
        addVoiceUpTo999(ids, sum % 1000);
        ids.add(R.raw.som);
        return ids;
    }

    private static void addVoiceUpTo999(ArrayList<Integer> ids, int n) {
        // For 115 this adds the 100 clip, leaves rest 15 under 20 and takes ONES[15]. For 120 it
        // adds 100, then TENS[2], and the ones step adds nothing because rest is 0.
        if (n >= 100) ids.add(HUNDREDS[n / 100]);
        int rest = n % 100;
        if (rest >= 20) {
            ids.add(TENS[rest / 10]);
            rest %= 10;
        }
        if (rest > 0) ids.add(ONES[rest]);
    }

    /**
     * A copy of orders, nearest to (lat, lng) first; orders without coordinates go last.
     */
    public static ArrayList<AvailableOrder> sortByLocation(ArrayList<AvailableOrder> orders, final double lat, final double lng) {
        // Sorting a copy leaves the caller's list in its order. Collections.sort is stable, so
        // equal distances, including all orders without coordinates, keep their original order.
        ArrayList<AvailableOrder> sorted = new ArrayList<>(orders);
        Collections.sort(sorted, new Comparator<AvailableOrder>() {
            @Override
            public int compare(AvailableOrder a, AvailableOrder b) {
                return Float.compare(distanceTo(a, lat, lng), distanceTo(b, lat, lng));
            }
        });
        return sorted;
    }

    private static float distanceTo(AvailableOrder order, double lat, double lng) {
        try {
            // "-1" marks a missing coordinate. A null or unparsable string throws inside
            // parseDouble and is caught below, so such orders also sort last.
            if ("-1".equals(order.getLatitude()) || "-1".equals(order.getLongitude())) return Float.MAX_VALUE;
            float[] results = new float[1];
            Location.distanceBetween(lat, lng, Double.parseDouble(order.getLatitude()),
                    Double.parseDouble(order.getLongitude()), results);
            return results[0];
        } catch (RuntimeException e) {
            return Float.MAX_VALUE;
        }
    }

    /**
     * How long ago a moment was: "только что", "5 мин назад", "2 ч назад", "3 дн назад".
     */
    public static String getTimeAgo(long time, Context context) {
        // Integer division truncates: 119 minutes gives "1 ч назад" and 47 hours gives "1 дн
        // назад". A time in the future gives a negative count and falls into "только что".
        long minutes = (System.currentTimeMillis() - time) / 60000;
        if (minutes < 1) return "только что";
        if (minutes < 60) return minutes + " мин назад";
        if (minutes < 24 * 60) return minutes / 60 + " ч назад";
        return minutes / (24 * 60) + " дн назад";
    }

    public static void showToast(Context context, int stringId) {
        Helper.showToast(context, stringId);
    }

    public static void showToast(Context context, String text) {
        Helper.showToast(context, text);
    }

    /**
     * Shown only in debug builds.
     */
    public static void showDebugToast(Context context, String text) {
        if (BuildConfig.DEBUG) Helper.showToast(context, text);
    }
}
