/*
 * Shows the orders held by a content provider as a list that a driver can accept or make an offer
 * on, and sends the driver on to the order flow once an order is in progress. fillData reads the
 * provider into one shared list. OrdersAdapter renders that list with each order's tariff, its
 * distance from the last known location and its offer state. A content observer and a
 * "location_update" receiver, both registered in onResume and removed in onPause, keep the list
 * current. Accepting, offering and taking an order from the board each run as an AsyncTask that
 * posts JSON with the stored auth token; on success, accepting and taking from the board write the
 * order into "order_save_preferences", whose order_status onResume reads to open the matching
 * order screen.
 */
package kg.onlinetaxi.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.Box;
import io.objectbox.exception.UniqueViolationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kg.onlinetaxi.BuildConfig;
import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.LocationTrackerOPService;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.model.AvailableOrder;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.login.UpdateAppActivity;
import kg.onlinetaxi.main.accept.InPlaceActivity;
import kg.onlinetaxi.main.accept.OrderAcceptActivity;
import kg.onlinetaxi.main.driver.EventsActivity;
import kg.onlinetaxi.main.emergency.EmergencyActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is split between the fields below and several SharedPreferences stores, all opened at the
 * start of onCreate. fillData and the AsyncTasks read those stores, so the stores must be assigned
 * before any of them runs.
 */
public class AvailableOrdersActivity extends MyAppCompatActivity {

    /**
     * Holds the in-progress order: customer_id, order_status, order_tariff_id,
     * start_page_order_time and the order's details. An empty customer_id means there is no order,
     * and onResume then stays on this list.
     */
    private SharedPreferences storedOrderPrefs;
    /**
     * Last location stored as floats under lastLocation_* keys. onCreate reads it to show the
     * first distances, and getBoard reads it for the request coordinates.
     */
    private SharedPreferences lastLocationPrefs;
    /**
     * Order id that the next AcceptOrderAsyncT sends and later matches against the list. It is
     * read when doInBackground runs and again in onPostExecute, so assigning it again before a
     * running accept finishes changes which list entry gets stored.
     */
    private String str_order_id;
    /**
     * Holds order_type, the chosen sort, and last_activity_name.
     */
    private SharedPreferences prefs;
    /**
     * Only checked for the FILTER_ORDERS_TO_MY_POINT_LAT key, whose presence is sent as
     * filtering_order_to_my_point in the accept request.
     */
    private SharedPreferences appPrefs;

    /**
     * Labels for the sort dialog. The stored order_type is used as the checked position, and the
     * picked position is compared directly with HF.orders_ORDER_BY_TIME, so the labels line up
     * only while the HF constants equal these indexes.
     */
    private String[] ORDER_BY_TYPES = new String[2];
    private Button back;
    private Button fromBoardButton;
    private LinearLayout emergencyLayout;
    private FrameLayout messageLayout;

    private TextView textEventCount;

    private Context mContext;

    /**
     * Matches the broadcasts that broadcastReceiver handles. The receiver is registered with this
     * filter in onResume and unregistered in onPause.
     */
    private IntentFilter intentFilter = new IntentFilter("location_update");

    /**
     * Null until restored from lastLocationPrefs or set by a broadcast. While it is null, rows
     * show the operator label instead of a distance, and location sorting keeps the unsorted list.
     */
    private Location lastKnownLocation;
    /**
     * Created once by fillData, and only when the status is "12". Callers check it for null
     * because with any other status it is never made.
     */
    private OrdersAdapter adapter;
    /**
     * One list instance for the life of the activity. fillData clears and refills it in place, and
     * the adapter holds this same reference. OfferDrive and AcceptOrderAsyncT therefore index and
     * search the same data the adapter was built on.
     */
    private ArrayList<AvailableOrder> availableOrders = new ArrayList<>();
    private ListView listClients;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);


        mContext = this;
        ORDER_BY_TYPES[0] = getString(R.string.order_by_time);
        ORDER_BY_TYPES[1] = getString(R.string.order_by_location);
        prefs = this.getSharedPreferences("kg.onlinetaxi.alfakyzylkyia", Context.MODE_PRIVATE);
        appPrefs = this.getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", Context.MODE_PRIVATE);
        storedOrderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);

        // The key check avoids building a location from the 0 defaults when nothing was saved.
        // Values come back as floats, so a latitude such as 42.8746213 returns with only about
        // seven significant digits.
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            Location tmp = new Location(lastLocationPrefs.getString("last_location_provider", "dummy"));
            tmp.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0));
            tmp.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0));
            tmp.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0));
            tmp.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0));
            tmp.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0));
            tmp.setTime(lastLocationPrefs.getLong("lastLocation_time", 0));

            lastKnownLocation = tmp;
        }

        // A stored version_code above this build's (117) sends the user to UpdateAppActivity. The
        // return skips the rest of setup, so no views are bound and no requests start.
        SharedPreferences new_version = getSharedPreferences("new_version", MODE_PRIVATE);
        int version_code = BuildConfig.VERSION_CODE;
        try {
            // A stored value of another type throws ClassCastException. The key is then removed
            // and version_code keeps this build's value, so no update redirect happens.
            version_code = new_version.getInt("version_code", BuildConfig.VERSION_CODE);
        } catch (ClassCastException e) {
            e.printStackTrace();
            new_version.edit().remove("version_code").apply();
        }
        if (version_code > BuildConfig.VERSION_CODE) {
            startActivity(new Intent(mContext, UpdateAppActivity.class));
            finish();
            return;
        }

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle("Заказы");
        }

        // initView must run before fillData and initClick, because both use listClients and the
        // other views it binds.
        initView();
        HF.checkGPSEnabled(this);

        // First load of the list. onResume calls fillData again right after onCreate.
        fillData();
        initClick();

        // For an intent carrying customer_id, user_type "0" accepts that order at once, and "1" or
        // "2" offers on it instead. Any other user_type, or no customer_id, does nothing.
        if (getIntent() != null && getIntent().getStringExtra("customer_id") != null && getIntent().getStringExtra("user_type").equals("0")){
            str_order_id = getIntent().getStringExtra("customer_id");
            new AcceptOrderAsyncT().execute();
        } else if (getIntent() != null && getIntent().getStringExtra("customer_id") != null && (getIntent().getStringExtra("user_type").equals("1") || getIntent().getStringExtra("user_type").equals("2"))){
            str_order_id = getIntent().getStringExtra("customer_id");
            // The offer runs on the main thread at least 500 ms later, after this callback and
            // onResume have returned. If the adapter was never made, or the id is not in the list,
            // no request is sent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.makeOfferByOrderId(str_order_id);
                    }
                }
            },500);
        }
}

    /**
     * Same dispatch as the end of onCreate, for an intent delivered to an instance that already
     * exists.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if (intent != null && intent.getStringExtra("customer_id") != null && intent.getStringExtra("user_type").equals("0")){
            str_order_id = intent.getStringExtra("customer_id");
            new AcceptOrderAsyncT().execute();
        } else if (intent != null && intent.getStringExtra("customer_id") != null && (intent.getStringExtra("user_type").equals("1") || intent.getStringExtra("user_type").equals("2"))){
            str_order_id = intent.getStringExtra("customer_id");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.makeOfferByOrderId(str_order_id);
                    }
                }
            },500);
        }
    }

    private void initView() {
        back = findViewById(R.id.back);
        fromBoardButton = findViewById(R.id.side);
        emergencyLayout = findViewById(R.id.emergency);
        messageLayout = findViewById(R.id.message);
        listClients = findViewById(R.id.clientList_item);
        textEventCount = findViewById(R.id.count_badge);
    }

    private void initClick() {

        // Tapping a row asks for confirmation, then accepts the order shown at that position.
        listClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AvailableOrdersActivity.this);
                builder.setMessage("Принять заказ?");
                builder.setPositiveButton("Принять", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The list may have changed while the dialog was open, since fillData runs
                        // on every provider change. An empty list, or a position past its end,
                        // returns without a request.
                        if (adapter.getCount() == 0 || adapter.getCount() <= position) return;
                        // getItem reads the adapter's current list, so the order taken is the one
                        // displayed at that row whether or not the list is sorted.
                        AvailableOrder availableOrder = adapter.getItem(position);
                        str_order_id = availableOrder.getOrder_id();
                        new AcceptOrderAsyncT().execute();
                    }
                });
                builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.blinking_1sec_anim);
                back.startAnimation(myFadeInAnimation);

                finish();
            }
        });
        // Asks for confirmation, then requests an order from the board through getBoard.
        fromBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.blinking_1sec_anim);
                fromBoardButton.startAnimation(myFadeInAnimation);

                AlertDialog.Builder builder = new AlertDialog.Builder(AvailableOrdersActivity.this);
                builder.setMessage("Взять заказ с борта?");
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new getBoard().execute();
                    }
                });
                builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // Opens EmergencyActivity after the blink animation starts; this screen stays open.
        emergencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.blinking_1sec_anim);
                v.startAnimation(myFadeInAnimation);

                Intent emergencyIntent = new Intent(mContext, EmergencyActivity.class);
                startActivity(emergencyIntent);
            }
        });
        // Opens EventsActivity, whose unread count feeds the badge that setBadge draws on the next
        // resume.
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.blinking_1sec_anim);
                v.startAnimation(myFadeInAnimation);

                Intent messageIntent = new Intent(mContext, EventsActivity.class);
                startActivity(messageIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            // Opens a single-choice dialog with the stored sort type checked. A choice is saved to
            // prefs and applied to the adapter at once.
            case R.id.action_orderby:
                AlertDialog.Builder builder = new AlertDialog.Builder(AvailableOrdersActivity.this);
                builder.setTitle(R.string.select_order_type);

                int selectedItem = prefs.getInt("order_type", HF.orders_ORDER_BY_TIME);
                builder.setSingleChoiceItems(ORDER_BY_TYPES, selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the picked row in ORDER_BY_TYPES. Any value other than the time
                        // constant is saved and applied as location sorting.
                        if (which == HF.orders_ORDER_BY_TIME) {
                            prefs.edit().putInt("order_type", HF.orders_ORDER_BY_TIME).apply();
                            adapter.orderBy(HF.orders_ORDER_BY_TIME);
                        } else {
                            prefs.edit().putInt("order_type", HF.orders_ORDER_BY_LOCATION).apply();
                            adapter.orderBy(HF.orders_ORDER_BY_LOCATION);
                        }
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes both registrations made in onResume, so no reload or location update reaches the
        // paused screen. Each onResume then registers them again.
        getContentResolver().unregisterContentObserver(myObserver);
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("onResume", "execute onresume");
        // A new observer bound to a Handler created on the main thread, so onChange, and the view
        // work in fillData, run on that thread.
        myObserver = new MyObserver(new Handler());
        Uri uri = Uri.parse("content://kg.onlinetaxi.alfakyzylkyia.db.StudentsProvider/students");
        // Passing true also reports changes to URIs below this one.
        getContentResolver().registerContentObserver(uri, true, myObserver);
        // Reloads on every resume, which picks up provider changes made while the observer was
        // unregistered.
        fillData();
        registerReceiver(broadcastReceiver, intentFilter);
        prefs.edit().putString("last_activity_name", "AvailableOrdersActivity").apply();

        setBadge();

        // A stored order sends the driver to the screen for its stage and finishes this one.
        // order_status 2 opens OrderAcceptActivity, 3 opens InPlaceActivity, and 4 or 13 starts
        // LocationTrackerOPService together with OrderProcessActivity. The default 5, or any other
        // status, stays on this list.
        if (!storedOrderPrefs.getString("customer_id", "").equals("")) {
            int orderStatus = storedOrderPrefs.getInt("order_status", 5);
            Intent goToOrderProcessIntent;
            switch (orderStatus) {
                case 2:
                    goToOrderProcessIntent = new Intent(mContext, OrderAcceptActivity.class);
                    // Forwards the saved start time. If none was saved, the current time is sent
                    // instead.
                    goToOrderProcessIntent.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    startActivity(goToOrderProcessIntent);
                    finish();
                    break;
                case 3:
                    goToOrderProcessIntent = new Intent(mContext, InPlaceActivity.class);
                    goToOrderProcessIntent.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    startActivity(goToOrderProcessIntent);
                    finish();
                    break;
                case 4:
                case 13:
                    startService(new Intent(mContext, LocationTrackerOPService.class));
                    startActivity(new Intent(mContext, OrderProcessActivity.class));
                    finish();
                    break;
            }
        }
    }

    /**
     * Shows the unread event count from the "events" prefs, capped at 99: 0 hides the badge, 7
     * shows "7" and 150 shows "99".
     */
    private void setBadge() {
        SharedPreferences eventsPrefs = getSharedPreferences("events", MODE_PRIVATE);
        // When onCreate returned early for an update, initView never ran, the view is still null
        // and this returns.
        if (textEventCount == null) return;
        if (eventsPrefs.getInt("unread_events_count", 0) == 0) {
            // Visibility is changed only when it differs from the target.
            if (textEventCount.getVisibility() != View.GONE) {
                textEventCount.setVisibility(View.GONE);
            }
        } else {
            textEventCount.setText(String.valueOf(Math.min(eventsPrefs.getInt("unread_events_count", 0), 99)));
            if (textEventCount.getVisibility() != View.VISIBLE) {
                textEventCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the list from the provider. When status_prefs holds "12", the list goes to the
     * adapter in the stored sort order; any other status shows a dialog instead of the orders.
     */
    public void fillData() {
        // Clearing in place keeps the adapter's reference valid. The adapter shows the new rows
        // once orderBy below notifies it.
        availableOrders.clear();

        Cursor cursor = getContentResolver().query(
                StudentsProvider.CONTENT_URI,
                null,
                null,
                null,
                null
        );
        // On an empty cursor isAfterLast is true from the start, so the loop adds nothing.
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                // Columns are read by name. Each AvailableOrder gets eleven strings from the row,
                // with longitude passed before latitude, and the coordinates are later parsed as
                // doubles for distances.
                availableOrders.add(new AvailableOrder(
                        cursor.getString(cursor.getColumnIndex("order_id")),
                        cursor.getString(cursor.getColumnIndex("telephone")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        cursor.getString(cursor.getColumnIndex("longitude")),
                        cursor.getString(cursor.getColumnIndex("latitude")),
                        cursor.getString(cursor.getColumnIndex("user_type")),
                        cursor.getString(cursor.getColumnIndex("client_id")),
                        cursor.getString(cursor.getColumnIndex("tariff_id")),
                        cursor.getString(cursor.getColumnIndex("created_at")),
                        cursor.getString(cursor.getColumnIndex("ROUTE")),
                        cursor.getString(cursor.getColumnIndex("FIXED_PRICE"))));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        SharedPreferences status_pref = getSharedPreferences("status_prefs", MODE_PRIVATE);
        String status = status_pref.getString("status", "");
        // Only status "12" shows orders. The adapter is built on the first such call, and later
        // calls just reapply the sort.
        if (status.equals("12")) {
            if (adapter == null) {
                adapter = new OrdersAdapter(getApplicationContext(), availableOrders);
                listClients.setAdapter(adapter);
            }
            // orderBy also notifies the list. With location sorting, the sorted list is rebuilt
            // from the refilled rows.
            adapter.orderBy(prefs.getInt("order_type", HF.orders_ORDER_BY_TIME));
        } else {
            // With any other status, the dialog offers to open MainActivity to change the status
            // or to go back. Both buttons finish this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(AvailableOrdersActivity.this);
            builder.setMessage("Ваш текущий статус \"Занят\", чтобы увидеть заказы сделайте ваш статус \"На линии\"");
            builder.setPositiveButton("Изменить статус", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Handles "location_update" broadcasts by replacing lastKnownLocation with the location from
     * the extras and redrawing the rows, so distances update.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Without the last_location_provider key, the new Location keeps provider "dummy"
                // and coordinates 0, 0, and it still replaces the previous location.
                lastKnownLocation = new Location(bundle.getString("last_location_provider", "dummy"));
                if (bundle.containsKey("last_location_provider")) {
                    lastKnownLocation.setLatitude(bundle.getFloat("lastLocation_lat", 0));
                    lastKnownLocation.setLongitude(bundle.getFloat("lastLocation_lng", 0));
                    lastKnownLocation.setBearing(bundle.getFloat("lastLocation_bearing", 0));
                    lastKnownLocation.setSpeed(bundle.getFloat("lastLocation_speed", 0));
                    lastKnownLocation.setAccuracy(bundle.getFloat("lastLocation_accuracy", 0));
                    lastKnownLocation.setTime(bundle.getLong("lastLocation_time", 0));
                }

                // Only notifyDataSetChanged is called, so location sorting keeps the order
                // computed at the last orderBy.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * result is the list the rows read. resultWithoutOrder keeps the list passed in,
     * availableOrders, so any sort can be undone by restoring it.
     */
    private class OrdersAdapter extends BaseAdapter {
        Context context;
        ArrayList<AvailableOrder> result;
        ArrayList<AvailableOrder> resultWithoutOrder;

        public OrdersAdapter(Context context, ArrayList<AvailableOrder> result) {
            this.context = context;
            this.result = result;
            // Both fields start as the same reference.
            resultWithoutOrder = result;
        }

        @Override
        public int getCount() {
            // The row count follows result, which may be the list returned by HF.sortByLocation
            // rather than availableOrders itself.
            return result.size();
        }

        @Override
        public AvailableOrder getItem(int position) {
            return result.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the sort changes.
            return position;
        }

        /**
         * Chooses the list the rows read. Location sorting takes the list HF.sortByLocation builds
         * from resultWithoutOrder around the last location. Time sorting, and any unknown value,
         * restores resultWithoutOrder in the order the cursor returned.
         */
        public void orderBy(int order_by_type) {
            if (result == null) return;
            switch (order_by_type) {
                case HF.orders_ORDER_BY_LOCATION:
                    // Without a location there is nothing to measure from, so the unsorted list is
                    // used.
                    if (lastKnownLocation != null) {
                        result = HF.sortByLocation(resultWithoutOrder, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                    } else {
                        result = resultWithoutOrder;
                    }
                    break;
                case HF.orders_ORDER_BY_TIME:
                default:
                    result = resultWithoutOrder;
            }

            notifyDataSetChanged();
        }

        /**
         * Offers on the order with the given id, computing the distance the same way getView does.
         * It searches result rather than availableOrders, so it finds the order in whichever
         * ordering is shown; an unknown id returns without a request.
         */
        public void makeOfferByOrderId(String orderId) {
            int position = -1;
            AvailableOrder availableOrder = null;
            if (result != null) {
                for (int i = 0; i < result.size(); i++) {
                    if (orderId.equals(result.get(i).getOrder_id())) {
                        availableOrder = result.get(i);
                        position = i;
                        break;
                    }
                }
            }
            if (availableOrder == null) return;

            String unit = "";
            String client_id = availableOrder.getClient_id();
            String lat = availableOrder.getLatitude();
            String lng = availableOrder.getLongitude();

            try {
                // "-1" in either coordinate marks an order without a location. In that case, or
                // without a known location, unit stays "" and is sent empty. For example, 1523 m
                // gives 1.523 before HF.round(distance, 2).
                if (!(lat.equals("-1") || lng.equals("-1")) &&
                        lastKnownLocation != null) {

                    LatLng endPoint = new LatLng(
                            Double.parseDouble(lat),
                            Double.parseDouble(lng)
                    );

                    float[] results = new float[1];
                    Location.distanceBetween(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), endPoint.latitude, endPoint.longitude, results);

                    double distance = results[0] / 1000.0;
                    unit = String.valueOf(HF.round(distance, 2));
                }

            } catch (Exception e) {
                // A coordinate that fails to parse ends up here and leaves unit empty.
                e.printStackTrace();
            }

            // position stays -1 only when nothing matched, and that case already returned above.
            // The task gets the order's index in availableOrders, because result may be sorted
            // differently.
            if (position != -1) {
                new OfferDrive(availableOrders.indexOf(availableOrder), unit, client_id).execute();
            }
        }

        /**
         * Builds or recycles the row for an order, showing its tariff,
         * distance from the last known location and offer state.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // A new row inflates the layout and caches its child views in a ViewHolder kept as the
            // row's tag. A recycled row reuses those views, so every field below is set again on
            // each call.
            if (view == null) {
                // get the view's layout inflater and inflate the view
                view = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.it_available_order, viewGroup, false);

                holder = new ViewHolder();
                holder.address = view.findViewById(R.id.address);
                holder.tariffText = view.findViewById(R.id.tariff_info_text);
                holder.unit = view.findViewById(R.id.unit);
                holder.order_id = view.findViewById(R.id.order_id);
                holder.client_id = view.findViewById(R.id.client_id);
                holder.selection_id = view.findViewById(R.id.selection_id);
                holder.recommend_text = view.findViewById(R.id.recommend_text);
                holder.created_at = view.findViewById(R.id.created_at);
                view.setTag(holder);
            } else {
                // get the holder that holds the view
                holder = (ViewHolder) view.getTag();
            }

            final AvailableOrder item = result.get(i);
            // Rows are recycled, so the age and tariff texts are cleared first. Otherwise a missing
            // date or tariff would show the previous order's.
            holder.created_at.setText("");
            holder.tariffText.setText("");
            // An empty tariff id means no tariff. Any other value is parsed as an int, so "3"
            // looks up the Tariff whose siteId is 3.
            int tariff_id = "".equals(item.getTariff_id()) ? 0 : Integer.valueOf(item.getTariff_id());

            if (tariff_id != 0) {
                // The ObjectBox query runs each time a row is bound, and only its first match is
                // used.
                Box<Tariff> tariffBox = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
                List<Tariff> tariffs = tariffBox.query().equal(Tariff_.siteId, tariff_id).build().find();
                if (tariffs.size() > 0) {
                    Tariff myTariff = tariffs.get(0);
                    // Prices are cast to int, so a tariff titled Standard with initial price 80.0
                    // and per-km price 12.5 shows "Standard 80 / 12".
                    String tariffText = myTariff.title + " " + ((int) myTariff.initial_price) + " / " + ((int) myTariff.per_km_price);
                    holder.tariffText.setText(tariffText);
                }
            }

            // Resets the size and style left by a recycled row. A row with a distance switches to
            // bold 22 sp below.
            holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.unit.setTypeface(null, Typeface.NORMAL);

            String unit = "";
            try {
                String lat = item.getLatitude();
                String lng = item.getLongitude();

                // Distance needs both coordinates and a known location. results[0] is in metres,
                // so 2345 m gives 2.345 km before HF.round(distance, 2).
                if (!(lat.equals("-1") || lng.equals("-1")) &&
                        lastKnownLocation != null) {

                    LatLng endPoint = new LatLng(
                            Double.parseDouble(lat),
                            Double.parseDouble(lng)
                    );

                    float[] results = new float[1];
                    Location.distanceBetween(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), endPoint.latitude, endPoint.longitude, results);
                    double distance = results[0] / 1000.0;
                    unit = String.valueOf(HF.round(distance, 2));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty unit, caused by missing coordinates, no known location or a parse error,
            // shows the operator label instead of a distance.
            if (!unit.equals("")) {
                holder.unit.setTypeface(null, Typeface.BOLD);
                holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                holder.unit.setText(unit + " " + getString(R.string.km));
            } else {
                holder.unit.setText("От оператора");
            }

            // The offer button appears only for user_type "1". Other types hide it with INVISIBLE,
            // which keeps its space in the layout.
            if (item.getUser_type().equals("1")) {
                holder.selection_id.setVisibility(View.VISIBLE);
            } else {
                holder.selection_id.setVisibility(View.INVISIBLE);
            }

            // Recommended "1" marks an order already offered on: the button turns green, its label
            // changes and it stops taking clicks.
            if (item.getRecommended().equals("1")) {
                holder.recommend_text.setText("Предложено");
                holder.selection_id.setBackgroundResource(R.drawable.green_button);
                holder.selection_id.setClickable(false);
            } else {
                holder.recommend_text.setText("Предложить");
                holder.selection_id.setBackgroundResource(R.drawable.btn_bg_orange);
                holder.selection_id.setClickable(true);
            }

            holder.client_id.setText(item.getClient_id());
            holder.address.setText(item.getAddress());
            holder.order_id.setText(item.getOrder_id());
            // The listener reads client id and distance from the row's views at click time, so the
            // distance sent is the displayed text, suffix or label included. indexOf maps the item
            // back to availableOrders, because i indexes result.
            holder.selection_id.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                            context, R.anim.blinking_1sec_anim);
                    holder.selection_id.startAnimation(myFadeInAnimation);

                    String client_id = holder.client_id.getText().toString();
                    String unit = holder.unit.getText().toString();

                    new OfferDrive(availableOrders.indexOf(item), unit, client_id).execute();
                }
            });
            // setOnClickListener makes the view clickable again, so an offered order's button is
            // disabled once more after it.
            holder.selection_id.setClickable(!item.getRecommended().equals("1"));

            // created_at is shown as time since creation. A string that HF.createdAtDF cannot
            // parse leaves the text cleared above.
            if (!"".equals(item.created_at)) {
                try {
                    Date createdDate = HF.createdAtDF.parse(item.created_at);
                    holder.created_at.setText(HF.getTimeAgo(createdDate.getTime(), mContext));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            return view;
        }

        /**
         * Caches one row's child views so that recycled rows skip findViewById.
         */
        public class ViewHolder {
            private TextView address;
            private TextView tariffText;
            private TextView unit;
            private TextView order_id;
            private LinearLayout selection_id;
            private TextView recommend_text;
            private TextView client_id;
            private TextView created_at;
        }

    }

    /**
     * Requests an order "from the board" by posting the driver's stored coordinates. On success it
     * stores the returned order as in progress with status 13 and opens OrderProcessActivity.
     */
    private class getBoard extends AsyncTask<String, String, String> {
        /**
         * Kept as a field so that the finally block can disconnect it.
         */
        HttpURLConnection httpURLConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();

            SharedPreferences auth_prefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
            String auth_token = auth_prefs.getString("auth_token", "");

            try {
                httpURLConnection = (HttpURLConnection) new URL(ApiUrl.GET_BOARD_API).openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                httpURLConnection.setRequestProperty("Authorization", auth_token);
                JSONObject jsonObject = new JSONObject();

                // Coordinates are sent only when the stored latitude is above 0. With none saved
                // the -1 default applies, and the body is an empty JSON object.
                if (lastLocationPrefs.getFloat("lastLocation_lat", -1) > 0) {
                    jsonObject.put("latitude", lastLocationPrefs.getFloat("lastLocation_lat", -1));
                    jsonObject.put("longitude", lastLocationPrefs.getFloat("lastLocation_lng", -1));
                }

                // The body is written and its streams closed before the response code is read.
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();

                os.close();
                httpURLConnection.connect();
                int rcode = httpURLConnection.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));

                // A 200 response reads the body. A 401 or 403 broadcasts show_session_expired and
                // returns "". Any other code reads the error stream, which onPostExecute parses
                // the same way.
                if (rcode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getInputStream()));
                    String tmpLine;
                    while ((tmpLine = br.readLine()) != null) {
                        builder.append(tmpLine);
                    }
                    br.close();
                } else if ((rcode == 401) || (rcode == 403)) {
                    Intent intent = new Intent("show_session_expired");
                    AvailableOrdersActivity.this.sendBroadcast(intent);
                    return "";
                } else {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getErrorStream()));
                    String tmpLine;
                    while ((tmpLine = br.readLine()) != null) {
                        builder.append(tmpLine);
                    }
                    br.close();
                }
            } catch (Exception e) {
                // Any failure here returns what the builder holds, often nothing.
                e.printStackTrace();
            } finally {
                httpURLConnection.disconnect();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Nothing is shown once the activity is finishing.
            if (isFinishing()) return;

            try {
                dismissProgressDialog();
                // An empty result, such as after a 401 or 403, fails to parse and shows the
                // generic error toast.
                JSONObject jsonObject = new JSONObject(result);
                Boolean success = jsonObject.getBoolean("success");

                if (success) {
                    String order_id = jsonObject.getString("order_id");
                    SharedPreferences.Editor myOrderPrefsEditor = storedOrderPrefs.edit();

                    myOrderPrefsEditor.putString("customer_id", order_id);
                    // 13 is one of the statuses that onResume routes to OrderProcessActivity, so
                    // coming back to this screen sends the driver there again. The tariff id is
                    // stored only when it is present and an integer.
                    myOrderPrefsEditor.putInt("order_status", 13);
                    if (!jsonObject.isNull("tariff_id")) {
                        try {
                            myOrderPrefsEditor.putInt("order_tariff_id", jsonObject.getInt("tariff_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    myOrderPrefsEditor.apply();

                    Intent i = new Intent(AvailableOrdersActivity.this, OrderProcessActivity.class);
                    i.putExtra("waitMinute", "0");
                    AvailableOrdersActivity.this.startActivity(i);
                } else {
                    String data = jsonObject.getString("data");
                    Toast.makeText(getApplicationContext(), data, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                //Log the exception
                Log.e("JSONException", "Error: " + e.toString());
                Toast.makeText(getApplicationContext(), "Произошла ошибка! Попробуйте позже. ",
                        Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Accepts the order in str_order_id. On success it stores the order's details from the list
     * and the server's tariff, sets order_status 2 and opens OrderAcceptActivity.
     */
    private class AcceptOrderAsyncT extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isFinishing()) return;

            try {
                dismissProgressDialog();

                JSONObject jsonObject = new JSONObject(result);
                Boolean success = jsonObject.getBoolean("success");

                // tariff may be JSON null. Then no Tariff is parsed and order_tariff_id is stored
                // as 0.
                JSONObject mTariffJS = jsonObject.isNull("tariff")
                        ? null : jsonObject.getJSONObject("tariff");
                if (success) {
                    // parseTariff also replaces any stored tariff with the same siteId, and it
                    // returns null if parsing fails.
                    Tariff mTariff = mTariffJS == null ? null : parseTariff(mTariffJS);
                    // Details come from availableOrders, not from the server. If no list entry
                    // matches the id, such as an intent id absent from the list, only order_status
                    // is written below.
                    for (int i = 0; i < availableOrders.size(); i++) {
                        AvailableOrder item = availableOrders.get(i);
                        if (str_order_id.equals(item.getOrder_id())) {
                            SharedPreferences.Editor myOrderPrefsEditor = storedOrderPrefs.edit();
                            myOrderPrefsEditor.putString("customer_id", item.getOrder_id());
                            myOrderPrefsEditor.putString("telephone", item.getTelephone());
                            myOrderPrefsEditor.putString("address", item.getAddress());
                            myOrderPrefsEditor.putString("longitude", item.getLongitude());
                            myOrderPrefsEditor.putString("latitude", item.getLatitude());
                            myOrderPrefsEditor.putString("user_type", item.getUser_type());
                            myOrderPrefsEditor.putInt("order_tariff_id", mTariff == null ? 0 : mTariff.siteId);

                            myOrderPrefsEditor.putString("route", item.route);
                            myOrderPrefsEditor.putString("fixed_price", item.fixed_price);
                            Log.e(MyApp.LOG_TAG, "accepted order.route: " + item.route);
                            Log.e(MyApp.LOG_TAG, "order.fixed_price: " + item.fixed_price);
                            myOrderPrefsEditor.apply();
                        }
                    }
                    Intent i = new Intent(mContext, OrderAcceptActivity.class);
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.make_a_call_to_customer);
                    // Status 2 is what onResume maps to OrderAcceptActivity. This activity is not
                    // finished here, so resuming it later redirects there.
                    storedOrderPrefs.edit().putInt("order_status", 2).apply();

                    // The start time is forwarded only when one was saved.
                    if (storedOrderPrefs.contains("start_page_order_time")) {
                        i.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    }
                    startActivity(i);
                } else {
                    String data = jsonObject.getString("data");
                    Toast.makeText(getApplicationContext(), data, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                //Log the exception
                Log.e("JSONException", "Error: " + e.toString());
                Toast.makeText(getApplicationContext(), "Произошла ошибка! Попробуйте позже. ",
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            StringBuilder builder = new StringBuilder();

            SharedPreferences auth_prefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
            String auth_token = auth_prefs.getString("auth_token", "");
            try {

                URL url;
                HttpURLConnection con = null;

                url = new URL(ApiUrl.ORDER_ACCEPT_API);
                con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("User-agent", System.getProperty("http.agent"));
                con.setRequestProperty("Authorization", auth_token);
                JSONObject jsonObject = new JSONObject();
                JSONObject orderJson = new JSONObject();
                // The body is {"order":{"order_id":...},"filtering_order_to_my_point":true or
                // false}. str_order_id is read here, on the background thread.
                orderJson.put("order_id", str_order_id);
                jsonObject.put("order", orderJson);

                // True only when appPrefs holds the FILTER_ORDERS_TO_MY_POINT_LAT key.
                jsonObject.put("filtering_order_to_my_point", appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT"));

                Log.d("LOG", jsonObject.toString());
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();

                os.close();
                con.connect();

                int rcode = con.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));
                // Same response handling as getBoard: 401 or 403 broadcasts show_session_expired
                // and returns "".
                if (rcode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            con.getInputStream()));
                    String tmpLine;
                    while ((tmpLine = br.readLine()) != null) {
                        builder.append(tmpLine);
                    }
                    br.close();
                } else if ((rcode == 401) || (rcode == 403)) {
                    Intent intent = new Intent("show_session_expired");
                    AvailableOrdersActivity.this.sendBroadcast(intent);
                    return "";
                } else {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            con.getErrorStream()));
                    String tmpLine;
                    while ((tmpLine = br.readLine()) != null) {
                        builder.append(tmpLine);
                    }
                    br.close();
                }
                Log.d("Result ", builder.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 1");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 2");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 3");
            }

            return builder.toString();

        }
    }

    /**
     * Stores a server tariff in ObjectBox and returns it. The first stored entry with the same
     * siteId is removed first. Null prices fall back to the Constants defaults, and null
     * per-minute price, allowance and free km become 0. Returns null when "id" or "title" cannot
     * be read, or when put raises UniqueViolationException.
     */
    private Tariff parseTariff(JSONObject tariffObj) {
        Tariff tariff;
        Box<Tariff> tariffBox = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
        try {
            List<Tariff> oldTariffs = tariffBox.query().equal(Tariff_.siteId, tariffObj.getInt("id")).build().find();
            if (oldTariffs.size() > 0) {
                tariffBox.remove(oldTariffs.get(0));
            }
            tariff = new Tariff(
                    tariffObj.getInt("id"),
                    tariffObj.getString("title"),
                    tariffObj.isNull("initial_price") ? Constants.INITIAL_PRICE : tariffObj.getDouble("initial_price"),
                    tariffObj.isNull("per_km_price") ? Constants.FOR_KM : tariffObj.getDouble("per_km_price"),
                    tariffObj.isNull("wait_min_price") ? Constants.WAIT_PRICE : tariffObj.getDouble("wait_min_price"),
                    tariffObj.isNull("per_min_price") ? 0 : tariffObj.getDouble("per_min_price"),
                    tariffObj.isNull("allowance") ? 0 : tariffObj.getDouble("allowance"),
                    tariffObj.isNull("free_km") ? 0 : tariffObj.getDouble("free_km")
            );
            tariffBox.put(tariff);
            return tariff;
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (UniqueViolationException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * mposition indexes availableOrders when the task is made, which takes the order's id for the
     * request then, and again when the order is marked after success, where fillData may have
     * refilled the list in the meantime.
     */
    private class OfferDrive extends AsyncTask<Void, Void, String> {
        int mposition;
        String mdistance;
        String mclient_id;
        String morder_id;

        /**
         * mposition must be a valid index into availableOrders at construction. mdistance is sent
         * as given, whether a bare number or the row's text.
         */
        public OfferDrive(int mposition, String mdistance, String mclient_id) {
            this.mposition = mposition;
            this.mdistance = mdistance;
            this.mclient_id = mclient_id;
            this.morder_id = availableOrders.get(mposition).getOrder_id();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... voids) {

            StringBuilder builder = new StringBuilder();

            SharedPreferences auth_prefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
            String auth_token = auth_prefs.getString("auth_token", "");
            try {

                URL url;
                HttpURLConnection con = null;

                url = new URL(ApiUrl.ON_RECOMMENDATION_API);
                con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("User-agent", System.getProperty("http.agent"));
                con.setRequestProperty("Authorization", auth_token);
                JSONObject jsonObject = new JSONObject();
                // All three values are sent as strings in a flat JSON object.
                jsonObject.put("client_id", mclient_id);
                jsonObject.put("order_id", morder_id);
                jsonObject.put("distance", mdistance);
                Log.d("LOG", jsonObject.toString());
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();

                os.close();
                con.connect();

                int rcode = con.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));
                // A 401 or 403 returns "". Unlike the other tasks, onPostExecute then only logs
                // the parse error and shows no toast.
                if (rcode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            con.getInputStream()));
                    String tmpLine;
                    while ((tmpLine = br.readLine()) != null) {
                        builder.append(tmpLine);
                    }
                    br.close();
                } else if ((rcode == 401) || (rcode == 403)) {
                    Intent intent = new Intent("show_session_expired");
                    AvailableOrdersActivity.this.sendBroadcast(intent);
                    return "";
                } else {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            con.getErrorStream()));
                    String tmpLine;
                    while ((tmpLine = br.readLine()) != null) {
                        builder.append(tmpLine);
                    }
                    br.close();
                }
                Log.d("Result ", builder.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 1");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 2");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 3");
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isFinishing()) return;

            try {
                dismissProgressDialog();
                JSONObject jsonObject = new JSONObject(result);
                Boolean success = jsonObject.getBoolean("success");

                // The list may have been refilled through fillData while the request was running,
                // so the index is rechecked before it is used. A failure, or an index that no
                // longer holds this order, reads "data" and shows it as a toast.
                if (success && availableOrders.size() > mposition
                        && morder_id.equals(availableOrders.get(mposition).getOrder_id())) {
                    AvailableOrder order = availableOrders.get(mposition);
                    // The entry is flagged and set back, and notifyDataSetChanged then redraws it
                    // through getView as offered, with its button disabled.
                    order.setRecommended("1");
                    availableOrders.set(mposition, order);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String data = jsonObject.getString("data");
                    Toast.makeText(getApplicationContext(), data, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                //Log the exception
                Log.e("JSONException", "Error: " + e.toString());
            }
        }
    }

    /**
     * This first instance has no handler and is replaced in onResume before anything is
     * registered. onPause unregisters whichever instance onResume made.
     */
    MyObserver myObserver = new MyObserver(null);

    /**
     * Reloads the list on any change reported for the students URI or the URIs below it.
     */
    private class MyObserver extends ContentObserver {

        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the single-argument callback into the two-argument one, so either form ends
            // in fillData.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("Observer2", "OnChange ishtedi");
            // Each change rereads the whole provider and reapplies the sort, rather than patching
            // individual rows.
            fillData();
        }
    }
}
