/*
 * Shows an incoming order on a screen that can wake the device and appear over the lock screen,
 * with a countdown that closes it automatically. onCreate reads the order from intent extras,
 * fills the tariff and address text and requests the map; onMapReady draws markers and starts the
 * countdown on the shared handler. While the screen is resumed, "location_update" broadcasts
 * reload the driver position from preferences and redraw distance and markers through
 * handleLocation. Accepting opens AvailableOrdersActivity with the order id. Skipping, timing out
 * or leaving otherwise may reopen that screen from onDestroy.
 */
package kg.onlinetaxi.main;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.List;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Process-wide flag: set true at the end of onCreate and false in onDestroy, so other code can
     * check whether this screen is showing.
     */
    public static boolean activityOpened = false;
    private TextView txtCountdown, txtTariff, txtAddress, txtDistance, txtAccept, txtPaymentType;
    /**
     * Package-private rather than private so AcceptClickRunnable can click it from outside the
     * class.
     */
    LinearLayout btnAccept;
    private LinearLayout btnSkip;
    /**
     * Set by the accept handler so that onDestroy does not start AvailableOrdersActivity a second
     * time.
     */
    private boolean acceptOrderClicked=false;
    private String address, order_id, user_type;
    private SharedPreferences prefs, lastLocationPrefs, tariffSP;
    private String tariff_id,route;
    /**
     * Replaced in onCreate by the "order_skip_time" preference (default 30). The runnable counts
     * it down by one every HF.second delay.
     */
    private int skipOrderTime = HF.second * 10;
    private Context mContext = this;
    private int payment_type = 0;
    private Handler handler = new Handler();
    private GoogleMap mMap;
    private Location lastKnownLocation;
    /**
     * Both coordinates default to 0. handleLocation treats the pair (0, 0) as an order without a
     * position.
     */
    private double orderLat, orderLon = 0;
    private Marker clientMarker, driverMarker;
    /**
     * Guards the camera fit in onCameraIdle so that it runs only once, even though the idle
     * listener fires after every camera move.
     */
    boolean clientOrRouteShown = false;

    /**
     * Countdown tick: it decrements, reschedules itself and shows the new value, and it finishes
     * once the value has reached 0. With 30, onCreate shows 30, the first tick shows 29, the
     * thirtieth tick shows 0, and the thirty-first tick calls finish.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(skipOrderTime <= 0) {
                finish();
            } else {
                skipOrderTime--;
                // Drops any pending copy of this runnable before posting again, so only one tick
                // is ever queued.
                handler.removeCallbacks(runnable);
                handler.postDelayed(this, HF.second);
                if (txtCountdown != null) {
                    txtCountdown.setText(String.valueOf(skipOrderTime));
                }
            }
        }
    };
    private String fixedPrice;
    private LinearLayout fixedPriceLayout;
    private TextView txtFixedPrice;
    /**
     * Ignores the intent's contents and re-reads the last location that was saved in preferences
     * before redrawing.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setLastKnownLocation();
            handleLocation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are added before super.onCreate so the window is set up before content is
        // attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // API 27+ uses the activity methods. Older versions rely on the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // requestDismissKeyguard exists only from API 26. Below that, only FLAG_DISMISS_KEYGUARD
        // added above applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyguardManager.requestDismissKeyguard(this, null);
        }
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia", MODE_PRIVATE);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);
        tariffSP = getSharedPreferences("tariff_prefs", MODE_PRIVATE);
        setContentView(R.layout.activity_new_order);
        // Loads any saved position before the map is ready, so the first handleLocation call in
        // onMapReady already has a driver location.
        setLastKnownLocation();
        // With no extras, every order field stays null or 0. The order id is read from the
        // "customer_id" extra.
        try {
            if (getIntent() != null &&
                    getIntent().getExtras() != null) {
                order_id = getIntent().getStringExtra("customer_id");
                address = getIntent().getStringExtra("address");
                user_type = getIntent().getStringExtra("user_type");
                payment_type = getIntent().getIntExtra("payment_type", 0);
                tariff_id = getIntent().getStringExtra("tariff_id");
                orderLat = getIntent().getDoubleExtra("lat", 0);
                orderLon = getIntent().getDoubleExtra("lon", 0);
                route = getIntent().getStringExtra("route");
                fixedPrice = getIntent().getStringExtra("fixed_price");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initView();
        initClick();
        activityOpened = true;
        // The countdown start value is read here, after initView, because txtCountdown must exist
        // before the value is shown.
        skipOrderTime = prefs.getInt("order_skip_time", 30);
        txtCountdown.setText(String.valueOf(skipOrderTime));
        // Fallback tariff text built from integer preferences, used when no stored tariff matches.
        String initialPrice = String.valueOf(tariffSP.getInt("initial_price", Constants.INITIAL_PRICE));
        String forKm = String.valueOf(tariffSP.getInt("for_km", Constants.FOR_KM));
        // A tariff id that is null, empty or the text "null" skips the lookup. Otherwise it is
        // parsed as an int and matched against siteId in the ObjectBox store. The first match is
        // shown as "title / initial / per km" with the prices cast to int, so 80.0 and 15.5 appear
        // as "Standard / 80 / 15".
        if(tariff_id != null && !"".equals(tariff_id) && !"null".equals(tariff_id)) {
            int tid = Integer.valueOf(tariff_id);
            List<Tariff> tarList = ((MyApp)getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tid).build().find();
            if(tarList.size()>0) {
                txtTariff.setText(tarList.get(0).title + " / " + (int) tarList.get(0).initial_price + " / " + (int) tarList.get(0).per_km_price);
            } else txtTariff.setText(initialPrice + " / " + forKm);
        } else
            txtTariff.setText(initialPrice + " / " + forKm);

        // The address text is set only when the extra was present.
        if (address != null) txtAddress.setText(address);
        if (user_type != null && (user_type.equals("1"))) {
        } else if (user_type != null && (user_type.equals("2"))) {
        }

        // фиксированная цена
        fixedPriceLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds a Location from preferences only when the latitude key exists. Otherwise
     * lastKnownLocation keeps its previous value, which is null on first use. Coordinates are
     * stored as floats, so precision is limited to float.
     */
    private void setLastKnownLocation() {
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            Location lastLocation = new Location(lastLocationPrefs.getString("last_location_provider", "dummy"));
            lastLocation.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0));
            lastLocation.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0));
            lastLocation.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0));
            lastLocation.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0));
            lastLocation.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0));
            lastLocation.setTime(lastLocationPrefs.getLong("lastLocation_time", 0));
            lastKnownLocation = lastLocation;
        }
    }

    private void initClick() {
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Accept sets the flag before finish so that onDestroy, which runs later, sees it.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptOrderClicked = true;
                finish();
                // Without an order id, accept only closes the screen.
                if (order_id != null) {
                    Intent intent = new Intent(mContext,
                            AvailableOrdersActivity.class);
                    intent.putExtra("customer_id", order_id);
                    // Always passes "0" as user_type, whatever user_type came in the extras.
                    intent.putExtra("user_type", "0");
                    startActivity(intent);
                }

            }
        });


    }

    /**
     * Binds the views and asks for the map asynchronously. Drawing and the countdown wait for the
     * onMapReady callback.
     */
    private void initView() {
        btnAccept = findViewById(R.id.btn_accept);
        btnSkip = findViewById(R.id.btn_skip_order);
        txtCountdown = findViewById(R.id.countdown_timer_text);
        txtTariff = findViewById(R.id.order_tariff);
        txtAddress = findViewById(R.id.order_address_text);
        txtDistance = findViewById(R.id.order_distance_text);
        txtAccept = findViewById(R.id.accept_preview_text);
        txtPaymentType = findViewById(R.id.paymentTypeTxt);
        fixedPriceLayout = findViewById(R.id.fixedPriceLayout);
        txtFixedPrice = findViewById(R.id.fixedPriceTxt);

        // The fragment at R.id.map_view must be a SupportMapFragment, or the cast fails.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        mapFragment.getMapAsync(this);
    }

    /**
     * Clears the open flag, removes every pending countdown tick, undoes the lock-screen window
     * settings and may reopen the order list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityOpened = false;
        handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // If AvailableOrdersActivity was recorded as the last screen and accept was not pressed
        // (skip, timeout or any other exit), that screen is reopened. On accept, the accept
        // handler has already started it.
        String lastActName = prefs.getString("last_activity_name", "");
        if(lastActName.equals("AvailableOrdersActivity") && !acceptOrderClicked) {
            startActivity(new Intent(mContext, AvailableOrdersActivity.class));
        }
    }

    /**
     * The countdown is posted only here, so it starts only after the map has loaded, and the first
     * tick comes one HF.second later.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        HF.dbGisMap(mMap, mContext);
        handleLocation();
        handler.postDelayed(runnable, HF.second);
    }

    /**
     * Does nothing until the map is ready. With an order position it needs a driver location to
     * show the distance, both markers and a one-time camera fit. Without an order position it
     * shows only the driver marker and follows it.
     */
    private void handleLocation() {
        if (mMap == null) {
            return;
        }
        // An order with coordinates but no known driver location draws nothing yet. A later
        // broadcast fills it in.
        if (orderLat != 0 && orderLon != 0) {
            if (lastKnownLocation != null) {
                float[] results = new float[1];
                // Writes the straight-line distance in meters into results[0].
                Location.distanceBetween(orderLat, orderLon, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), results);
                // The meters text is only a fallback if formatting fails. Normally it becomes
                // kilometers with two decimals: for example, 1830 m gives "1.83". The decimal
                // separator follows the default locale.
                String distance = results[0] + " " + getString(R.string.meters);
                try {
                    DecimalFormat df = new DecimalFormat("0.00");
                    double dist = results[0];
                    dist /= 1000;
                    distance = df.format(dist);
                    distance = distance + " " + getString(R.string.km);
                } catch (Exception e) {
                    // keep the distance in meters
                }
                txtDistance.setText(distance);
                // The color is chosen from the raw meters value, not from the formatted
                // kilometers.
                setDistanceTextColor(results[0]);
                // A new listener replaces the previous one on every location update, but
                // clientOrRouteShown still limits the fit to the first idle.
                mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

                    @Override
                    public void onCameraIdle() {
                        // показываем только раз
                        if (!clientOrRouteShown) {
                            clientOrRouteShown = true;
                            // Reads the driver position when the camera goes idle, not when the
                            // listener was registered.
                            LatLng driverMarkerPosition = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                            LatLng orderMarkerPosition = new LatLng(orderLat, orderLon);
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(driverMarkerPosition);
                            builder.include(orderMarkerPosition);
                            try {
                                // The route is expected to be a JSON array of objects with "lat"
                                // and "lon". If parsing fails, the bounds keep the driver, the
                                // order and any points already added.
                                JSONArray jsonRoute = new JSONArray(route);
                                for(int i=0; i<jsonRoute.length(); i++) {
                                    JSONObject item = jsonRoute.getJSONObject(i);
                                    builder.include(new LatLng(item.getDouble("lat"), item.getDouble("lon")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                int width = getResources().getDisplayMetrics().widthPixels;
                                int height = getResources().getDisplayMetrics().heightPixels;
                                // The padding is 30% of the screen width: 1080 px gives 324 px on
                                // each side. If building or animating the bounds throws, the
                                // camera zooms to 16 on the order point instead.
                                int padding = (int) (width * 0.3);
                                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding));
                            } catch (Exception exp) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(orderMarkerPosition, 16f));
                            }
                        }
                    }
                });
                // Markers are created once and afterwards only moved. The driver marker's rotation
                // is set only at creation, so later bearings are not applied.
                if (driverMarker == null) {
                    driverMarker = mMap.addMarker(
                            (new MarkerOptions())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                                    .anchor(0.5f, 0.5f)
                                    .rotation(lastKnownLocation.getBearing())
                                    .position(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()))
                                    .flat(true));


                } else {
                    driverMarker.setPosition(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
                }

                if (clientMarker == null) {
                    clientMarker = mMap.addMarker(
                            (new MarkerOptions())
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_order_to_place))
                                    .anchor(0.5f, 0.5f)
                                    .position(new LatLng(orderLat, orderLon)));
                } else {
                    clientMarker.setPosition(new LatLng(orderLat, orderLon));
                }
            }
        } else if (orderLat == 0 && orderLon == 0 && lastKnownLocation != null) {
            if (driverMarker == null) {
                driverMarker = mMap.addMarker(
                        (new MarkerOptions())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                                .anchor(0.5f, 0.5f)
                                .rotation(lastKnownLocation.getBearing())
                                .position(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()))
                                .flat(true));


            } else {
                driverMarker.setPosition(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
            }
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 17f));
        }
    }

    /**
     * The thresholds are in meters: below 1500 is green, below 2500 is orange and anything else is
     * red, so 2000 m shows orange.
     */
    private void setDistanceTextColor(float distance) {
        if (distance < 1500)
            txtDistance.setTextColor(getResources().getColor(R.color.app_green));
        else if (distance < 2500)
            txtDistance.setTextColor(getResources().getColor(R.color.app_orange));
        else
            txtDistance.setTextColor(getResources().getColor(R.color.app_red));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the screen is resumed and unregistered in onPause,
        // so the two calls stay paired. Broadcasts sent while paused are not seen.
        registerReceiver(locationReceiver, new IntentFilter("location_update"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(locationReceiver);
    }
}
