/*
 * The screen a driver sees while an order is in progress: it shows the running price, distance,
 * trip and waiting time, surcharge region and tariff, and offers waiting, finishing, emergency,
 * map and navigator actions. It starts LocationTrackerOPService with start_order and then only
 * reads the order state from the order_save_preferences store. A 500 ms handler loop redraws the
 * views from those preferences, and the same loop loads the surcharge regions once. Finishing runs
 * EndOrderAsyncTask. That task stops the loop, tells the service to end, posts the order, and then
 * clears the stored order and opens a finish screen, sends the driver to WelcomeActivity, or
 * resumes the order.
 */
package kg.onlinetaxi.main;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import io.objectbox.Box;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.LocationTrackerOPService;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.Message_;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.fragments.AvailableOrdersFragment;
import kg.onlinetaxi.includes.Helper;
import kg.onlinetaxi.includes.model.DoplataRegion;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.login.WelcomeActivity;
import kg.onlinetaxi.main.driver.TSChatActivity;
import kg.onlinetaxi.main.emergency.EmergencyActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProcessActivity extends MyAppCompatActivity implements View.OnClickListener{


    private TextView totalPriceTxt;
    private TextView time;
    private TextView mWaiting;
    private TextView txt_wait;
    private ImageView mWaitingIcon;
    private TextView distance;
    private TextView doplata_info;
    private TextView tariffText;
    private LinearLayout emergency;
    private LinearLayout waiting;
    private LinearLayout finish;
    private SharedPreferences storedOrderPrefs;
    private SharedPreferences lastLocationPrefs;
    private AsyncTask endOrderAsync;
    private LinearLayout mapLayout;
    private LinearLayout efbLayout;
    private TextView efbTxt;
    /**
     * Set true in onResume only after the active-order check passes, and false in onPause, so it
     * is true only while this screen is in the foreground.
     */
    public static boolean activityVisible;
    private SharedPreferences doplataPrefs;
    /**
     * Filled lazily by timeTickRunnable from doplataPrefs the first time the list is empty. It is
     * not reloaded afterwards, so region changes in the preferences are not picked up by a running
     * instance.
     */
    private ArrayList<DoplataRegion> doplataRegions = new ArrayList<>();
    private Handler timeTickHandler = new Handler();
    /**
     * Redraw loop. It reposts itself every 500 ms. onPause and EndOrderAsyncTask.onPreExecute
     * cancel it. onResume restarts it only while no completion task is pending, so once completion
     * starts the numbers freeze until it fails without an answer.
     */
    private Runnable timeTickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick reads fresh values, so the loop shows whatever was last written to the
            // store; nothing here computes the price itself.
            final int total_price = storedOrderPrefs.getInt("total_price", 0);
            String total_price_str = Integer.toString(total_price) + " " + getString(R.string.s);
            float total_distance = storedOrderPrefs.getFloat("total_distance", 0);
            String total_distance_str = HF.round(total_distance, 2) + " " + getString(R.string.km);
            totalPriceTxt.setText(total_price_str);
            // Four-digit prices get a smaller font, for example 1200 is shown at 40sp and 999 at
            // 50sp.
            if (total_price > 999) {
                totalPriceTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);//40sp
            } else {
                totalPriceTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);//50sp
            }
            // The parse serves only as a test: when fixed_price holds an integer such as "500",
            // the price text is replaced by the fixed-price label. An empty or non-numeric value
            // throws, is logged, and leaves the metered price shown.
            try {
                Integer.parseInt(storedOrderPrefs.getString("fixed_price", ""));
                totalPriceTxt.setText(getString(R.string.fix_txt));
            } catch (NumberFormatException e) {
                Log.e(MyApp.LOG_TAG, "NumberFormatException timeTickRunnable, fix:" + storedOrderPrefs.getString("fixed_price", ""));
            }
            distance.setText(total_distance_str);

            // The stored flag drives the waiting button every tick, so the button follows the
            // preferences rather than the last tap.
            final boolean isWaiting = storedOrderPrefs.getBoolean("isWaiting", false);
            setUIWaiting(isWaiting);


            final String timeStr = HF.getHHMMSS(storedOrderPrefs.getInt("orderTimeInSeconds", 0));
            final String waitingTimeStr = HF.getHHMMSS(storedOrderPrefs.getInt("waitingTimeInSeconds", 0));
            time.setText(timeStr);
            mWaiting.setText(waitingTimeStr);
            // The waiting views are only ever made visible here, never hidden, so once any waiting
            // time is recorded they stay shown.
            if (storedOrderPrefs.getInt("waitingTimeInSeconds", 0) >0){
                mWaitingIcon.setVisibility(View.VISIBLE);
                mWaiting.setVisibility(View.VISIBLE);
                txt_wait.setVisibility(View.VISIBLE);
            }


            // On the very first tick the region list is still empty, so both lookups return null
            // and the surcharge text only appears from the second tick, 500 ms later. The default
            // "none" finds nothing unless a region carries that id.
            DoplataRegion current_doplata_region = getDoplataRegionById(storedOrderPrefs.getString("current_doplata_region_id", "none"));
            DoplataRegion highest_doplata_region = getDoplataRegionById(storedOrderPrefs.getString("HIGHEST_DOPLATA_REGION_ID", "none"));

           // The label is shown when either region is known. If neither branch below matches, it
           // keeps its previous text.
           if (highest_doplata_region != null || current_doplata_region != null){
               doplata_info.setVisibility(View.VISIBLE);
           }else{
               doplata_info.setVisibility(View.GONE);
           }
            // A current region of type fixed or area_priced takes precedence over the highest
            // region. getStringByType returns text only for the types add, fix and area_priced and
            // an empty string for any other.
            if (current_doplata_region != null && current_doplata_region.type.equals("fixed")) {
                // Заменить доплату, показать что текущая доплата фиксированная
                doplata_info.setText(getStringByType(current_doplata_region));
            } else if (current_doplata_region != null && current_doplata_region.type.equals("area_priced")) {
                doplata_info.setText(getStringByType(current_doplata_region));
            } else if (highest_doplata_region != null) {
                doplata_info.setText(getStringByType(highest_doplata_region));
            }

            // The next tick is queued before the region loading and tariff lookup below. onPause
            // and EndOrderAsyncTask.onPreExecute remove it by clearing all handler callbacks.
            timeTickHandler.postDelayed(this, 500);
            // Each string in the set is one region as JSON. An entry that fails to parse is logged
            // and skipped, so the list can end up shorter than the set.
            if (doplataRegions.size() == 0) {
                Set<String> doplataRegionsSet = doplataPrefs.getStringSet("doplata_regions_strings", new HashSet<String>());
                for (String json_region : doplataRegionsSet) {
                    JSONObject region_JSON;
                    try {
                        region_JSON = new JSONObject(json_region);
                        String region_title = region_JSON.getString("title");
                        String region_type = region_JSON.getString("type");
                        String region_id = region_JSON.getString("region_id");
                        int region_sum = region_JSON.getInt("sum");
                        // The points field holds a JSON array encoded as a string, so it is read
                        // as a string and parsed a second time. Each point supplies lat and lon.
                        JSONArray pointsJson = new JSONArray(region_JSON.getString("points"));
                        ArrayList<LatLng> points = new ArrayList<>();
                        for (int k = 0; k < pointsJson.length(); k++) {
                            JSONObject point = pointsJson.getJSONObject(k);
                            points.add(new LatLng(point.getDouble("lat"), point.getDouble("lon")));
                        }
                        // Optional fields fall back to an empty comment and zero price and limit
                        // when the region JSON lacks them.
                        String comment = region_JSON.has("comment") ? region_JSON.getString("comment") : "";
                        double area_km_price = region_JSON.has("area_km_price") ? region_JSON.getDouble("area_km_price") : 0;
                        double area_km_max = region_JSON.has("area_priced_max_km") ? region_JSON.getDouble("area_priced_max_km") : 0;

                        DoplataRegion d_region = new DoplataRegion(region_title, region_type, region_id, region_sum, points, comment, area_km_price, area_km_max);
                        doplataRegions.add(d_region);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A tariff id of 0 means none is stored and the label is left alone. Otherwise the
            // local database is queried on every tick and the first match is used.
            final int tariff_id = storedOrderPrefs.getInt("order_tariff_id", 0);
            if (tariff_id != 0) {
                Box<Tariff> tariffBox = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
                List<Tariff> tariff_selected = tariffBox.query().equal(Tariff_.siteId, tariff_id).build().find();
                if (tariff_selected.size() > 0) {
                    // Prices are cast to int, which truncates: an initial price of 80.9 and a
                    // per-km price of 12.5 render as "80 / 12" after the title.
                    String tariffLabel = tariff_selected.get(0).title + " " + Integer.toString((int) tariff_selected.get(0).initial_price) + " / " + Integer.toString((int) tariff_selected.get(0).per_km_price);
                    tariffText.setText(tariffLabel);
                }
            }
        }
    };

    private Box<Message> messageBox;
    private TextView notificationsCount;
    private FrameLayout messages;

    /**
     * Builds the two-line surcharge label: the type's heading, then the region title with its flat
     * sum for add and fix, or the per-km price for area_priced.
     */
    private String getStringByType(DoplataRegion region) {
        if (region.type.equals("add")) {
            return getString(R.string.doplata_add_highest) + "\n" + region.title + " - " + region.sum + " сом";
        } else if (region.type.equals("fix")) {
            return getString(R.string.doplata_fix) + "\n" + region.title + " - " + region.sum + " сом";
        } else if (region.type.equals("area_priced")) {
            return getString(R.string.doplata_overpriced) + "\n" + region.title + " - " + region.area_km_price + " сом/км";
        }
        return "";
    }

    /**
     * Returns a start-of-trip label only for add regions and an empty string for every other type.
     */
    private String getStartRegionText(DoplataRegion region) {
        if (region.type.equals("add")) {
            return getString(R.string.start_doplata_add) + "\n" + region.title + " - " + region.sum + " сом";
        }
        return "";
    }

    /**
     * Linear scan returning the first region whose id equals the argument, or null when the list
     * is empty or nothing matches.
     */
    private DoplataRegion getDoplataRegionById(String region_id) {
        if (doplataRegions.size() > 0) {
            for (DoplataRegion region : doplataRegions) {
                if (region.region_id.equals(region_id)) {
                    return region;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing every callback with a null token also drops any pending redraw, so the loop
        // does not run while the screen is hidden.
        activityVisible = false;
        timeTickHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // clearStoredOrder writes an empty customer_id, so an empty value here means no order is
        // active and the screen hands over to ConnectionActivity.
        final String customer_id = storedOrderPrefs.getString("customer_id", "");
        if (customer_id.equals("")) {
            startActivity(new Intent(mContext, ConnectionActivity.class));
            finish();
            return; // Just to make sure that code after finish will not be executed
        }
        activityVisible = true;
        // The loop is restarted only when no completion task exists or the last one finished. That
        // keeps a pending completion from being overwritten by live redraws.
        if (endOrderAsync == null || endOrderAsync.getStatus() == AsyncTask.Status.FINISHED){
            timeTickHandler.postDelayed(timeTickRunnable, 500);
        }
        updateNotification();
    }

    private IntentFilter mIntentFilter = new IntentFilter("new_message");
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored. Only new_message refreshes the unread
            // badge.
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("new_message")) {
                updateNotification();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop. Both calls swallow every exception; for example,
        // unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is silently ignored.
        try {
            registerReceiver(mMessageReceiver, mIntentFilter);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop so the badge is not updated while the screen is
        // stopped.
        try {
            unregisterReceiver(mMessageReceiver);
        } catch (Exception e) {
        }
        super.onStop();
    }

    private void updateNotification() {
        // Counts unread messages in the local database. The badge is hidden at zero and shows the
        // plain count otherwise.
        int count = (int) messageBox.query().equal(Message_.read, false).
                build().count();
        notificationsCount.setText(String.valueOf(count));
        if (count <= 0) {
            notificationsCount.setVisibility(View.GONE);
        } else {
            notificationsCount.setVisibility(View.VISIBLE);
        }
    }
    public void showMessages(View view){
        startActivity(new Intent(mContext, TSChatActivity.class));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The message box and the three preference stores must exist before the loop or the
        // receiver can run, so they are set up before the layout.
        messageBox = ((MyApp) getApplication()).boxStore.boxFor(Message.class);
        doplataPrefs = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_doplataPrefs", MODE_PRIVATE);
        storedOrderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);
        setContentView(R.layout.activity_order_process);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A stored trip time of 0 marks a fresh order, so the welcome sound plays only on first
        // entry and not when the screen is recreated mid-trip.
        if (storedOrderPrefs.getInt("orderTimeInSeconds", 0) == 0) {
            ((MyApp) getApplication()).addIntoPlayList(R.raw.welcome);
        }

        Intent serviceIntent = new Intent(this, LocationTrackerOPService.class);
        // Waiting time passed in by the caller is capped at 1800 seconds, for example 2500 becomes
        // 1800.
        if (getIntent() != null && getIntent().hasExtra("waitingSeconds")) {
            final int waiting_seconds = getIntent().getIntExtra("waitingSeconds", 0);
            serviceIntent.putExtra("waitingSeconds", waiting_seconds > 1800 ? 1800 : waiting_seconds);
        }
        // A non-zero waiting time already in the store overwrites the extra set above under the
        // same key, so a resumed order keeps its own count.
        int currentWaitingTime = storedOrderPrefs.getInt("waitingTimeInSeconds", 0);
        if (currentWaitingTime != 0) {
            serviceIntent.putExtra("waitingSeconds", currentWaitingTime);
        }
        // start_order is sent on every creation, including recreation during a running order. The
        // service receives the waiting seconds chosen above.
        serviceIntent.setAction("start_order");
        startService(serviceIntent);

        totalPriceTxt = findViewById(R.id.service_id);
        distance = findViewById(R.id.distance_id);
        efbTxt = findViewById(R.id.efbTxt);
        efbLayout = findViewById(R.id.efbLayout);
        mapLayout = findViewById(R.id.mapLayout);
        time = findViewById(R.id.time_id);
        mWaitingIcon = findViewById(R.id.waiting1);
        mWaiting = findViewById(R.id.waiting);
        txt_wait = findViewById(R.id.txt_wait);
        waiting = findViewById(R.id.waiting_id);
        finish = findViewById(R.id.finish_id);
        emergency = findViewById(R.id.emergency);

        doplata_info = findViewById(R.id.doplata_info_tv);
        tariffText = findViewById(kg.onlinetaxi.alfakyzylkyia.R.id.tariff_text);

        notificationsCount = findViewById(R.id.count_badge);
        messages = findViewById(R.id.messages);

        final AvailableOrdersFragment availableOrdersFragment = new AvailableOrdersFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The tag check stops a second list fragment from being stacked on top of one the fragment
        // manager restored after recreation.
        if (fm.findFragmentByTag("listfragment") == null) {
            ft.add(R.id.container, availableOrdersFragment, "listfragment");
        }

        ft.commit();
        emergency.setOnClickListener(this);
        waiting.setOnClickListener(this);
        finish.setOnClickListener(this);
        mapLayout.setVisibility(View.GONE);
        // The navigator button label depends only on whether a route string is stored.
        if (!storedOrderPrefs.getString("route", "").equals("")) {
            efbTxt.setText(R.string.navigator);
        } else {
            efbTxt.setText(R.string.open_navigator);
        }

        // As in the loop, a successful parse marks a fixed-price order and queues its
        // announcement. Any other value only logs.
        try {
            Integer.parseInt(storedOrderPrefs.getString("fixed_price", ""));
            ((MyApp) getApplication()).addIntoPlayList(R.raw.fixed_price_order);
        } catch (NumberFormatException e) {
            Log.e(MyApp.LOG_TAG, "NumberFormatException OrderProcessActivity OnCreate, fix:" + storedOrderPrefs.getString("fixed_price", ""));
            e.printStackTrace();
        }

        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The map lives in a dialog, so the MapView's lifecycle calls are forwarded by
                // hand: onCreate and onResume here, right after the dialog is shown.
                final Dialog dia = new Dialog(mContext);
                dia.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dia.setContentView(R.layout.dialogmap);
                dia.show();
                final MapView mapView = dia.findViewById(R.id.mapView);
                // Maps initialization is done before the map is requested so that the marker icon
                // factory is usable in the callback.
                MapsInitializer.initialize(mContext);
                mapView.onCreate(dia.onSaveInstanceState());
                mapView.onResume();
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // The last known location defaults to 0,0 when nothing is stored, and the
                        // green marker is placed there anyway.
                        final float lat = lastLocationPrefs.getFloat("lastLocation_lat", 0);
                        final float lon = lastLocationPrefs.getFloat("lastLocation_lng", 0);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(lat, lon));
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        markerOptions.title("Мое местоположение");
                        googleMap.addMarker(markerOptions);

                        final String route_string = storedOrderPrefs.getString("route", "");
                        JSONArray routeArray;
                        try {
                            // An empty or malformed route string throws here. In that case only
                            // the driver marker exists and the camera is not moved.
                            routeArray = new JSONArray(route_string);
                            MarkerOptions markerOptions1 = null;
                            PolylineOptions polylineOptions = new PolylineOptions();
                            for (int i = 0; i < routeArray.length(); i++) {
                                JSONObject routePoint = routeArray.getJSONObject(i);
                                final double orderLat = routePoint.getDouble("lat");
                                final double orderLon = routePoint.getDouble("lon");
                                markerOptions1 = new MarkerOptions();
                                markerOptions1.position(new LatLng(orderLat, orderLon));
                                markerOptions1.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                markerOptions1.title("точка маршрута");
                                googleMap.addMarker(markerOptions1);
                                polylineOptions.add(new LatLng(orderLat, orderLon));
                            }
                            googleMap.addPolyline(polylineOptions);
                            // Each route point gets a red marker and a polyline vertex in order.
                            // The camera then centres on the driver, not the route, at zoom 17.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
        efbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fallback link used when the route cannot be parsed: it opens the navigator app
                // without a destination.
                Uri gmmIntentUri = Uri.parse("dgis://");
                JSONArray routeArray;
                try {
                    final String route_string = storedOrderPrefs.getString("route", "");
                    routeArray = new JSONArray(route_string);
                    // Points are appended as longitude then latitude, for example "74.6,42.87".
                    // The separator goes only between points, so two points yield "lon1,lat1",
                    // separator, "lon2,lat2".
                    StringBuilder url = new StringBuilder("dgis://2gis.ru/routeSearch/rsType/car/to/");
                    for (int i = 0; i < routeArray.length(); i++) {
                        JSONObject routePoint = routeArray.getJSONObject(i);
                        final double orderLat = routePoint.getDouble("lat");
                        final double orderLon = routePoint.getDouble("lon");
                        url.append("").append(orderLon).append(",").append(orderLat);
                        // separator between route points
                        if(i<routeArray.length() - 1){
                            // Added after every point except the last, as the check above limits
                            // it.
                            url.append("╎");
                        }
                    }
                    // The built link replaces the fallback only when the whole route parsed
                    // without error.
                    gmmIntentUri = Uri.parse(url.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("ru.dublgis.dgismobile");
                // The intent is bound to the navigator's package. If no activity can handle it,
                // the app is not installed and its store page is opened instead.
                if (getPackageManager().queryIntentActivities(mapIntent, 0).size() > 0) {
                    startActivity(mapIntent);
                }
                else {
                    // The market scheme requires an app store that handles it on the device to
                    // open the page.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
                    startActivity(browserIntent);
                }

            }
        });


        // These keys are removed from the stored order each time the screen is created, while the
        // trip values are left in place.
        SharedPreferences.Editor editor = storedOrderPrefs.edit();
        editor.remove("start_page_order_time")
                .remove("start_page").apply();

        // Restores the waiting views at once for an order that already has waiting time, without
        // waiting for the first tick.
        int currentOrderWaitingTime = storedOrderPrefs.getInt("waitingTimeInSeconds", 0);
        if (currentOrderWaitingTime > 0 ){
            mWaitingIcon.setVisibility(View.VISIBLE);
            mWaiting.setVisibility(View.VISIBLE);
            txt_wait.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        // Every handled button blinks once before its action runs.
        view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_anim));
        switch (view.getId()) {
            case R.id.finish_id:
                finishClick();
                break;
            case R.id.waiting_id:
                // The button greys out and disables immediately. The service is then asked to
                // start waiting, and the next tick reapplies the stored flag.
                setUIWaiting(true);
                Intent waitIntent = new Intent(this, LocationTrackerOPService.class);
                waitIntent.setAction("start_waiting");
                this.startService(waitIntent);
                break;
            case R.id.emergency:

                startActivity(new Intent(mContext, EmergencyActivity.class));
                break;

        }
    }

    /**
     * Chooses how many confirmations are needed before completion. The completion task starts only
     * if the device is online at confirmation time; offline, nothing happens.
     */
    private void finishClick() {
        Animation blinking1secAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
        finish.startAnimation(blinking1secAnim);

        try {
            // A parseable fixed_price marks a fixed-price order and selects the distance check
            // below. A non-numeric value jumps to the catch and gets one confirmation.
            Integer.parseInt(storedOrderPrefs.getString("fixed_price", ""));
            // Within 500 m of the last route point one confirmation is enough. Farther away, two
            // dialogs warn that the meter will price the trip.
            if (isInNmetersToDestination(500)) {
                Helper.showYesNoDialog(mContext, "Завершить заказ?", (dialog, which) -> {
                    // Each confirmation stores the new task in endOrderAsync, which onResume
                    // checks before restarting the loop.
                    if (HF.isOnline(mContext)) {
                        endOrderAsync = new EndOrderAsyncTask().execute();
                    }
                });
            } else {
                Helper.showYesNoDialog(mContext, "Вы еще не приехали в место назначения.\n" +
                                "Сумма заказа будет расчитана СЧЕТЧИКОМ.\n" +
                                "Вы ДЕЙСТВИТЕЛЬНО ХОТИТЕ ЗАВЕРШИТЬ ЗАКАЗ?",
                        (dialog, which) -> {
                            Helper.showYesNoDialog(mContext, "Завершить заказ?", (dialog1, which1) -> {
                                if (HF.isOnline(mContext)) {
                                    endOrderAsync = new EndOrderAsyncTask().execute();
                                }
                            });
                        });
            }
        } catch (NumberFormatException e) {
            Log.e(MyApp.LOG_TAG, "NumberFormatException finish click , fixedPrice:" + storedOrderPrefs.getString("fixed_price", ""));
            e.printStackTrace();
            Helper.showYesNoDialog(mContext, "Завершить заказ?", (dialog, which) -> {
                if (HF.isOnline(mContext)) {
                    endOrderAsync = new EndOrderAsyncTask().execute();
                }
            });
        }
    }

    /**
     * Measures from the last known location to the last route point. An empty route string fails
     * to parse and an empty array has no point; both return false.
     */
    private boolean isInNmetersToDestination(double n) {
        try {
            // Only the final point counts, so intermediate route points play no part in the check.
            JSONArray route = new JSONArray(storedOrderPrefs.getString("route", ""));
            if (route.length() > 0) {
                JSONObject lastPointJson = route.getJSONObject(route.length() - 1);
                final float from_lat = lastLocationPrefs.getFloat("lastLocation_lat", 0);
                final float from_lng = lastLocationPrefs.getFloat("lastLocation_lng", 0);
                final double to_lat = lastPointJson.getDouble("lat");
                final double to_lng = lastPointJson.getDouble("lon");
                float[] distanceResultsInMeters = new float[1];
                Location.distanceBetween(from_lat, from_lng, to_lat, to_lng, distanceResultsInMeters);
                float dist = distanceResultsInMeters[0];
                // Strictly less than: with n = 500, 320 m gives true and exactly 500 m gives
                // false.
                if (dist < n) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Waiting state: the button blinks, turns grey, is disabled, and the waiting readouts appear.
     * Leaving it restores the orange button and the blinking, but the readouts stay visible.
     */
    private void setUIWaiting(boolean isWaiting) {
        if (isWaiting) {
            Animation blinking1secAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
            waiting.startAnimation(blinking1secAnim);
            mWaitingIcon.setVisibility(View.VISIBLE);
            mWaiting.setVisibility(View.VISIBLE);
            txt_wait.setVisibility(View.VISIBLE);
            waiting.setBackgroundResource(R.color.button_dark_grey);
            waiting.setEnabled(false);
        } else {
            waiting.clearAnimation();
            waiting.setBackgroundResource(R.color.app_orange);
            waiting.setEnabled(true);
        }
    }


    /**
     * Applies a region's surcharge to the stored price and returns the same region for the caller
     * to report. Types other than add and fix leave the price untouched.
     */
    private DoplataRegion saveDoplataWReturn(DoplataRegion doplataRegion) {
        if (doplataRegion.type.equals("add")) {
            SharedPreferences.Editor editor = storedOrderPrefs.edit();
            // An add region is added on top: a price of 250 with a sum of 50 becomes 300. Each
            // call adds again.
            int doplata_plus_total = storedOrderPrefs.getInt("total_price", 0) + doplataRegion.sum;
            editor.putInt("total_price", doplata_plus_total).apply();
        } else if (doplataRegion.type.equals("fix")) {
            SharedPreferences.Editor editor = storedOrderPrefs.edit();
            // A fix region replaces the price outright, for example 250 becomes 150 for a sum of
            // 150.
            editor.putInt("total_price", doplataRegion.sum).apply();
        }
        return doplataRegion;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled while an order is in progress
    }

    /** Ends the stored order: the empty customer_id tells the order screens that none is active. */
    public static void clearStoredOrder(SharedPreferences storedOrderPrefs) {
        // customer_id and the address fields are set to empty strings rather than removed, so
        // reads with this class's "" defaults see the same value either way.
        SharedPreferences.Editor editor = storedOrderPrefs.edit();
        editor.putString("customer_id", "")
                .remove("cashless_paid_sum")
                .remove("orderTimeInSeconds")
                .remove("waitingTimeInSeconds")
                .remove("total_price")
                .remove("total_price_or_fix")
                .remove("ORDER_DISTANCE_SUM")
                .remove("ORDER_DISTANCE_AREA_PRICED_USED_KM")
                .remove("order_status")
                .remove("order_tariff_id")
                .putString("telephone", "")
                .putString("address", "")
                .putString("longitude", "")
                .putString("latitude", "")
                .putString("latitude", "")
                .remove("route")
                .remove("fixed_price")
                .apply();
    }

    /**
     * Order completion. onPreExecute stops the redraw loop, sends end_order_service and shows
     * progress. doInBackground posts the order. onPostExecute opens the finish screen or
     * WelcomeActivity, or without an answer resumes the meter and the redraw loop.
     */
    private class EndOrderAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stopping the loop first freezes the on-screen time and waiting text, which
            // onPostExecute later passes to the finish screen.
            timeTickHandler.removeCallbacksAndMessages(null);
            Intent endOrderIntent = new Intent(mContext, LocationTrackerOPService.class);
            endOrderIntent.setAction("end_order_service");
            // The service is told to end before the request is sent, and the progress dialog stays
            // up until onPostExecute.
            startService(endOrderIntent);
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the activity is already finishing, the result is dropped without touching views
            // or preferences.
            if (isFinishing()) {
                return;
            }
            try {
                dismissProgressDialog();
                // An empty result, from a 401 or 403 or from a caught exception in doInBackground,
                // throws here. It reaches the outer catch, so the screen stays open and the order
                // goes on.
                JSONObject resultJsonObject = new JSONObject(result);
                final boolean success = resultJsonObject.getBoolean("success");

                DoplataRegion current_doplata = getDoplataRegionById(storedOrderPrefs.getString("current_doplata_region_id", "none"));
                DoplataRegion highest_doplata = getDoplataRegionById(storedOrderPrefs.getString("HIGHEST_DOPLATA_REGION_ID", "none"));

                // The reported surcharge is the highest region's flat sum unless the current
                // region is of type fixed; for example, highest add 50 with no current region
                // gives "50.0".
                double doplataSum = 0;
                if (highest_doplata != null && (current_doplata == null || !current_doplata.type.equals("fixed"))) {
                    doplataSum = highest_doplata.sum;
                }

                // A refusal from the server shows its data message and sends the driver to
                // WelcomeActivity as a new task. It asks the service to clear the order without
                // calling clearStoredOrder here.
                if (!success) {
                    String message = resultJsonObject.getString("data");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    // This removes start_page from a separate preference file, not from the stored
                    // order.
                    getSharedPreferences("kg.onlinetaxi.alfakyzylkyia", MODE_PRIVATE).edit().remove("start_page").apply();
                    Intent intent = new Intent(mContext, WelcomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    // The service clear is sent after the next screen is started, on both the
                    // refusal and the success path.
                    Intent clearOrderIntent = new Intent(mContext, LocationTrackerOPService.class);
                    clearOrderIntent.setAction("clear_order_service");
                    startService(clearOrderIntent);
                    return;
                }

                timeTickHandler.removeCallbacksAndMessages(null);

                // The times are copied from the views because the store is cleared further down.
                // The loop was already stopped, so these hold the last drawn values.
                String waitTime = mWaiting.getText().toString();
                String intervalTime = time.getText().toString();
                NotificationManager mNotifyMgr = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
                if (mNotifyMgr != null) {
                    mNotifyMgr.cancel(HF.ORDER_IN_PROCESS_NOTIFICATION_ID);
                }
                Intent in = new Intent(mContext, OrderFinishedActivity.class);

                try {
                    // payment_type 1 selects the cashless finish screen with the paid sum, which
                    // defaults to 0. A malformed field leaves the regular finish screen.
                    if (resultJsonObject.has("payment_type") && resultJsonObject.getInt("payment_type") == 1){
                        in = new Intent(mContext, OrderFinishedCashlessActivity.class);
                        double cashless_paid_sum = resultJsonObject.has("cashless_paid_sum")?resultJsonObject.getDouble("cashless_paid_sum"):0;
                        in.putExtra("cashless_paid_sum",cashless_paid_sum );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Every extra is read from the store before clearStoredOrder runs below. Moving
                // those reads after the clear would send defaults such as 0.
                in.putExtra("time", intervalTime);
                in.putExtra("waitTime", waitTime);
                in.putExtra("waitingSeconds", storedOrderPrefs.getInt("waitingTimeInSeconds", 0));
                in.putExtra("distance", storedOrderPrefs.getFloat("total_distance", 0));
                in.putExtra("order_tariff_id", storedOrderPrefs.getInt("order_tariff_id", 0));

                int total_price = storedOrderPrefs.getInt("total_price", 0);
                // Same rule as in doInBackground: a fixed-price order finished within 500 m
                // reports total_price_or_fix, and any other case reports the metered total_price.
                try {
                    Integer.parseInt(storedOrderPrefs.getString("fixed_price", ""));
                    if (isInNmetersToDestination(500)) { // если цена фикс и прошел расстояние вернуть тотал прайс
                        total_price = storedOrderPrefs.getInt("total_price_or_fix", 0);
                    }
                } catch (NumberFormatException e) {
                    Log.e(MyApp.LOG_TAG, "NumberFormatException EndOrderAsyncTask.onPostExecute fix:" + storedOrderPrefs.getString("fixed_price", ""));
                    e.printStackTrace();
                }

                in.putExtra("total_price", Integer.toString(total_price));
                in.putExtra("doplata_sum", Double.toString(doplataSum));

                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Clearing must come after all reads above. It also empties customer_id, so a
                // later onResume of this screen redirects away.
                clearStoredOrder(storedOrderPrefs);

                // Drops the destination filter for the order list so the next search is not
                // limited to this trip's point.
                SharedPreferences ordersMapPrefs = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", MODE_PRIVATE);
                ordersMapPrefs.edit().remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                        .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                        .remove("FILTER_ORDERS_TO_MY_POINT_TITLE").apply();

                // The new-task and clear-task flags remove this screen from the back stack as the
                // finish screen opens.
                startActivity(in);

                Intent clearOrderIntent = new Intent(mContext, LocationTrackerOPService.class);
                clearOrderIntent.setAction("clear_order_service");
                startService(clearOrderIntent);

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
                // No answer: the order goes on. The service's meter resumes and prices it again,
                // without the surcharge doInBackground added, so finishing again adds it once.
                Toast.makeText(getApplicationContext(), "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show();
                startService(new Intent(mContext, LocationTrackerOPService.class).setAction("start_order"));
                timeTickHandler.postDelayed(timeTickRunnable, 500);
            }

        }

        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder result = new StringBuilder();
            // The token is sent as the Authorization header exactly as stored, with no scheme
            // prefix added.
            SharedPreferences sharedPref = getSharedPreferences("auth_prefs", MODE_PRIVATE);
            String auth_token = sharedPref.getString("auth_token", "");
            String customer_id = storedOrderPrefs.getString("customer_id", "");
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(ApiUrl.COMPLETE_ORDER);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                urlConnection.setRequestProperty("Authorization", auth_token);
                JSONObject order = new JSONObject();

                DoplataRegion current_doplata = getDoplataRegionById(storedOrderPrefs.getString("current_doplata_region_id", "none"));
                DoplataRegion highest_doplata = getDoplataRegionById(storedOrderPrefs.getString("HIGHEST_DOPLATA_REGION_ID", "none"));

                // The surcharge is applied only when a highest region exists. A current region of
                // type fixed takes its place; otherwise the highest one is used.
                DoplataRegion doplataRegion = null;
                // saveDoplataWReturn writes the new price before it is read back below, so the
                // price sent already includes the surcharge: 300 plus an add of 50 is sent as
                // "350".
                if (highest_doplata != null) {
                    if (current_doplata != null && current_doplata.type.equals("fixed")) {
                        //записать в доплату текущую
                        doplataRegion = saveDoplataWReturn(current_doplata);
                    } else {
                        doplataRegion = saveDoplataWReturn(highest_doplata);
                    }
                }

                order.put("order_id", customer_id);
                order.put("distance", HF.round(storedOrderPrefs.getFloat("total_distance", 0), 2));
                // Starts from the metered price. A fixed-price order finished within 500 m of the
                // destination sends total_price_or_fix instead.
                int total_price_or_fix = storedOrderPrefs.getInt("total_price", 0);
                try {
                    Integer.parseInt(storedOrderPrefs.getString("fixed_price", ""));
                    if (isInNmetersToDestination(500)){ // если цена фикс и прошел расстояние вернуть тотал прайс
                        total_price_or_fix = storedOrderPrefs.getInt("total_price_or_fix", 0);
                    }

                } catch (NumberFormatException e) {
                    Log.e(MyApp.LOG_TAG, "NumberFormatException EndOrderAsyncTask.doInBackground, fix:" + storedOrderPrefs.getString("fixed_price", ""));
                    e.printStackTrace();

                }
                order.put("price", Integer.toString(total_price_or_fix));
                order.put("wait_secs", Integer.toString(storedOrderPrefs.getInt("waitingTimeInSeconds", 0)));
                order.put("total_time_in_seconds", Integer.toString(storedOrderPrefs.getInt("orderTimeInSeconds", 0)));
                // Surcharge details are sent only when a region was applied above. The amount
                // comes from the region's own rule for its type.
                if (doplataRegion != null) {
                    order.put("doplata_type", doplataRegion.type);
                    order.put("additional_place_name", doplataRegion.title);
                    order.put("additional_price", doplataRegion.getDoplataSumByType());
                }

                // Coordinates go out only when a stored latitude is above zero. The default of -1
                // and any zero or southern latitude leave them out.
                if (lastLocationPrefs.getFloat("lastLocation_lat", -1) > 0) {
                    order.put("latitude", lastLocationPrefs.getFloat("lastLocation_lat", -1));
                    order.put("longitude", lastLocationPrefs.getFloat("lastLocation_lng", -1));
                }
                // In org.json, putting a null value removes the key, so the request carries no
                // second_order field.
                order.put("second_order", null);
                JSONObject request = new JSONObject();
                request.put("order", order);
                Log.d("LOG", request.toString());
                // The body is written as UTF-8 JSON before the response code is read. Closing the
                // writer and stream finishes the request body.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(request.toString());
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                Log.d("rcode", String.valueOf(responseCode));
                // A 200 reply is read line by line into result, dropping the line breaks.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        result.append(line);
                    }
                    in.close();

                } else {
                    // 401 and 403 broadcast show_session_expired and return an empty string, which
                    // onPostExecute cannot parse, so the order resumes.
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        sendBroadcast(new Intent("show_session_expired"));
                        return "";
                    }
                    // Other status codes read the error stream, so a JSON error body still reaches
                    // onPostExecute and can take the success-false path.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getErrorStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        result.append(line);
                    }
                    in.close();
                }

                Log.d("Result ", result.toString());
            } catch (MalformedURLException e) {
                Log.d("Kata", "Kata boldu 1");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("Kata", "Kata boldu 2");
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d("Kata", "Kata boldu 3");
                e.printStackTrace();
            }

            // Exceptions are only logged, so the caller gets whatever was read before the failure,
            // usually an empty string.
            return result.toString();
        }

    }


}
