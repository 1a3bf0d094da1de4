/*
 * Shows the driver's main map screen. It draws the car marker, an optional destination point B
 * with a radius circle around both points, an online/busy toggle that is synced to the server, and
 * badges for available orders and unread messages. Location fixes come from a "location_update"
 * broadcast or from lastLocationPrefs into myLastLocation, and the marker and circle methods draw
 * from it. The content observer and the "new_message" broadcast both lead to updateNotification.
 * onCreate binds the views and asks for the map before the listeners are wired. Every drawing
 * method returns early until both googleMap and myLastLocation exist, so the same calls are
 * repeated from onResume, onMapReady and the location receiver. A stored in-progress order makes
 * onResume hand off to the matching order screen and finish.
 */
package kg.onlinetaxi.main

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.media.AudioAttributes
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.zcw.togglebutton.ToggleButton

import io.objectbox.Box

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import kg.onlinetaxi.BuildConfig
import kg.onlinetaxi.Constants
import kg.onlinetaxi.R
import kg.onlinetaxi.bg.LocationTrackerOPService
import kg.onlinetaxi.db.Message
import kg.onlinetaxi.db.Message_
import kg.onlinetaxi.db.StudentsProvider
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.main.accept.InPlaceActivity
import kg.onlinetaxi.main.accept.OrderAcceptActivity
import kg.onlinetaxi.main.driver.DriverInfoActivity
import kg.onlinetaxi.main.driver.OrderToMyPointOnMap
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException
import org.json.JSONObject

/**
 * The main screen of a driver's shift. Network work runs in inner AsyncTasks that post JSON with
 * the stored auth token. Map state lives in nullable marker and circle fields that are created on
 * first use and removed when the destination filter goes away.
 */
@Suppress("UNREACHABLE_CODE")
class MainActivity : MyAppCompatActivity(), OnMapReadyCallback {
    /**
     * Stays stable once shipped, because Android keeps a channel's sound and importance under its
     * ID after the first createNotificationChannel call. Changing the ID creates a separate
     * channel instead of updating this one.
     */
    val ANDROID_CHANNEL_ID = "taxi_max_importance"
    val ANDROID_CHANNEL_ID2 = "high_importance_channel_id"

    /**
     * Shown to the user in the system notification settings for the matching channel ID.
     */
    val ANDROID_CHANNEL_NAME = "TAXI MAX IMPORTANCE CHANNEL"
    val ANDROID_CHANNEL_NAME2 = "TAXI MAX IMPORTANCE CHANNEL2"

    /**
     * Registered in onResume and unregistered in onPause. The field is kept so that a repeated
     * onResume can unregister the previous observer before registering a new one.
     */
    private var myObserver: MyObserver? = null
    var lat = 0.0
    var lng = 0.0
    /**
     * Holds "status_toggle", which is the toggle's last position, and "last_activity_name".
     */
    lateinit var prefs: SharedPreferences
    /**
     * The "city" entry is a 1-based city number stored as a string and read in onMapReady.
     */
    lateinit var cityPrefs: SharedPreferences
    /**
     * Holds the server-confirmed "status" and a one-shot "ORDER_TO_ADDRESS_CANCELLED" address that
     * onResume shows and then removes.
     */
    lateinit var statusPrefs: SharedPreferences
    /**
     * Null until onMapReady runs. Every marker, circle and camera method checks it first and
     * returns when it is null.
     */
    private var googleMap: GoogleMap? = null
    /**
     * The latest known driver position. It is rebuilt as a new Location from each broadcast and
     * from saved preferences, so nothing holds on to an older instance.
     */
    private var myLastLocation: Location? = null
    /**
     * Created once on the first fix after the map is ready. Later fixes only rotate it and
     * schedule carRunnable.
     */
    var driverCarMarker: Marker? = null
    /**
     * Exists only while a destination filter point is stored, which is when
     * "FILTER_ORDERS_TO_MY_POINT_LAT" is present.
     */
    private var driverCarMarkerCircle: Circle? = null

    /**
     * Point B marker and its circle follow the stored filter coordinates. They are removed as soon
     * as the LAT key disappears.
     */
    private var pointBMarker: Marker? = null
    private var pointBMarkerCircle: Circle? = null
    private var myStatusText: TextView? = null


    var myStatusToggle: ToggleButton? = null
    private var availableOrdersCount: TextView? = null
    private var notificationsCount: TextView? = null
    private var txtUpdatePhotos: TextView? = null
    private var ordersLayout: RelativeLayout? = null
    private var driverLayout: RelativeLayout? = null
    private var fromBoardLayout: LinearLayout? = null
    var startPosition: LatLng? = null
    var endPosition: LatLng? = null
    /**
     * Fraction from 0 to 1 of the shared valueAnimator, written by the update listener that
     * staticCarRunnable adds. For example, 2.5 s into a 10 s run it reads 0.25.
     */
    var v: Float = 0f
    lateinit var authPrefs: SharedPreferences
    /**
     * "12" means online and "0" means busy. UpdateStatusAsyncT copies it when constructed, and
     * onCreate replaces this initial value from the saved toggle.
     */
    private var STATUS = "12"

    lateinit var appPrefs: SharedPreferences

    /**
     * A result with this request code and RESULT_OK re-runs onResume, so a newly chosen point B is
     * redrawn.
     */
    val CHOOSE_ADDRESS_CODE = 2398
    /**
     * Unread messages are counted from this box for the notifications badge.
     */
    private var messageBox: Box<Message>? = null
    /**
     * A non-empty "customer_id" marks an order in progress. Its "order_status" decides which
     * screen onResume opens.
     */
    lateinit var storedOrderPrefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened before onResume can call updateNotification, which dereferences messageBox with
        // !!.
        messageBox = (application as MyApp).boxStore.boxFor(Message::class.java)
        logEvent()

        // All preference handles must be assigned before initEvents reads prefs and before
        // onResume reads the others.
        appPrefs = getSharedPreferences(BuildConfig.APPLICATION_ID + "_app_prefs", 0)
        prefs = getSharedPreferences(BuildConfig.APPLICATION_ID, 0)
        cityPrefs = getSharedPreferences("city_prefs", 0)
        statusPrefs = getSharedPreferences("status_prefs", 0)
        storedOrderPrefs = getSharedPreferences("order_save_preferences", 0)
        authPrefs = getSharedPreferences("auth_prefs", 0)

        // Must run before initView, whose findViewById calls would otherwise return null and break
        // the later !! dereferences.
        setContentView(R.layout.activity_main)

        // With no saved toggle the default false gives "0", so a fresh install starts as busy.
        STATUS = if (prefs.getBoolean("status_toggle", false)) {
            "12"
        } else {
            "0"
        }

        // initView has to run before initEvents, because every listener there is attached through
        // a !! on a view field that initView assigns.
        initView()
        initEvents()

        // Runs on each onCreate. Re-creating a channel with an existing ID does not change its
        // sound or importance.
        createChannels()

    }

    /**
     * Creates two high-importance channels that differ only in ID and name. Each uses the same
     * alarm-usage sound, yellow light, vibration and public lock-screen visibility. Below API 26
     * nothing is created, because channels do not exist there.
     */
    private fun createChannels() {
        // create android channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Create the NotificationChannel
            val mChannel = NotificationChannel(
                ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            // The sound is addressed as an android.resource URI built from the package name and
            // the raw resource ID. Usage ALARM lets it play under the alarm volume stream rather
            // than the notification stream.
            mChannel.setSound(
                Uri.parse(
                    "android.resource://" + applicationContext.packageName
                            + "/" + R.raw.sygnal
                ),
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
            )
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.lightColor = Color.YELLOW
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel)

            val mChannel2 = NotificationChannel(
                ANDROID_CHANNEL_ID2,
                ANDROID_CHANNEL_NAME2,
                NotificationManager.IMPORTANCE_HIGH
            )
            mChannel2.setSound(
                Uri.parse(
                    "android.resource://" + applicationContext.packageName
                            + "/" + R.raw.sygnal
                ),
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
            )
            mChannel2.enableLights(true)
            mChannel2.enableVibration(true)
            mChannel2.lightColor = Color.YELLOW
            mChannel2.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel2)
        }
    }

    private var CURRENT_ZOOM = 16f

    /**
     * Recentres on the driver at CURRENT_ZOOM. fromClick forces this even while point B exists.
     * Without it, a present point B leaves the camera where it is, so automatic recentring does
     * not undo the A-to-B framing from moveMapToAB.
     */
    private fun moveMapToMyLocation(fromClick: Boolean = false) {
        if (googleMap == null) return
        else if (myLastLocation == null) return
        else if (pointBMarker == null || fromClick) {
            // Example: with point B absent and a fix at 42.87, 74.59, the camera animates to that
            // point at the last zoom the user left.
            googleMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude),
                    CURRENT_ZOOM
                )
            )
        }
    }

    /**
     * Frames both the car and point B. It does nothing unless the map, the car marker and point B
     * all exist.
     */
    private fun moveMapToAB() {
        Log.e(MyApp.LOG_TAG, "${driverCarMarker != null} ${pointBMarker != null}")

        if (googleMap == null) return
        else if (driverCarMarker == null) return
        else if (pointBMarker == null) return
        else {
            // The bounds only need the two marker positions. LatLngBounds orders them, so which
            // one is north does not matter.
            val bounds = LatLngBounds.builder()
                .include(driverCarMarker!!.position)
                .include(pointBMarker!!.position)
                .build()

            try {
                val width = resources.displayMetrics.widthPixels
                val height = resources.displayMetrics.heightPixels
                // The padding is 20% of the screen width on each side. On a 1080 px wide screen
                // that is (1080 * 0.20).toInt() = 216 px.
                val padding = (width * 0.20).toInt()

                try {
                    // The overload with explicit width and height does not wait for the map's
                    // layout. Any exception from the update lands in the catch below instead of
                    // crashing.
                    googleMap!!.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            bounds,
                            width,
                            height,
                            padding
                        )
                    )
                } catch (e: Exception) {
                    moveMapToMyLocation()
                }

            } catch (e: Exception) {
                moveMapToMyLocation()
            }
        }
    }

    private fun initEvents() {
        // The location button blinks and then recentres with fromClick = true, so it recentres
        // even while point B is shown.
        findViewById<ImageView>(R.id.show_my_location_image)!!.setOnClickListener { v ->
            v.startAnimation(
                AnimationUtils.loadAnimation(
                    applicationContext,
                    R.anim.blinking_anim
                )
            )
            moveMapToMyLocation(true)
        }
        // Each flip saves the position, sets the label and STATUS, restarts the tracking service
        // and sends the new status. UpdateStatusAsyncT reads STATUS when constructed, so STATUS
        // must be set before execute().
        myStatusToggle!!.setOnToggleChanged { onStatus ->
            prefs.edit().putBoolean("status_toggle", onStatus).apply()
            if (onStatus) {
                myStatusText!!.setText(R.string.on_line)
                STATUS = "12"
            } else {
                myStatusText!!.setText(R.string.busy)
                STATUS = "0"
            }
            foregroundService()
            UpdateStatusAsyncT().execute()
        }

        // Puts the toggle's visual state back from prefs. STATUS was already set from the same
        // value in onCreate.
        if (prefs.getBoolean("status_toggle", false)) {
            myStatusToggle!!.toggleOn()
        } else {
            myStatusToggle!!.toggleOff()
        }
        // Runs on each onCreate whatever the toggle position, so the server receives the current
        // status at least once per screen creation.
        foregroundService()
        UpdateStatusAsyncT().execute()

        // Both click listeners get this activity as their argument.
        fromBoardLayout!!.setOnClickListener(TakeOrderClickListener(this))
        ordersLayout!!.setOnClickListener(AvailableOrdersClickListener(this))

        // The driver panel and the photo-update notice open the same screen. A RESULT_OK from it
        // ends the shift through onActivityResult.
        driverLayout!!.setOnClickListener {
            val intent = Intent(mContext, DriverInfoActivity::class.java)
            startActivityForResult(intent, DRIVER_INFO_ACTIVITY_RESULT_CODE)
        }
        txtUpdatePhotos!!.setOnClickListener {
            val intent = Intent(mContext, DriverInfoActivity::class.java)
            startActivityForResult(intent, DRIVER_INFO_ACTIVITY_RESULT_CODE)
        }
    }

    /**
     * From API 26 a background app cannot start a plain service, so startForegroundService is used
     * there. The system then expects the service to call startForeground within its time limit.
     */
    private fun foregroundService() {
        val serviceIntent = Intent(mContext, LocationTrackerOPService::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)

        } else {
            startService(serviceIntent)
        }
    }

    /**
     * getMapAsync delivers the map later to onMapReady, so googleMap stays null until then. The
     * views looked up here are the ones dereferenced with !! throughout the class.
     */
    private fun initView() {
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map_view) as SupportMapFragment
        mapFragment.getMapAsync(this)

        myStatusToggle = findViewById(R.id.status_toggle)
        availableOrdersCount = findViewById(R.id.available_orders_count)
        notificationsCount = findViewById(R.id.notifications_count)
        myStatusText = findViewById(R.id.status_text)
        txtUpdatePhotos = findViewById(R.id.txt_update_photos)

        fromBoardLayout = findViewById(R.id.from_board_layout)
        ordersLayout = findViewById(R.id.orders_layout)
        driverLayout = findViewById(R.id.driver_layout)
    }

    /**
     * Back never closes the screen directly. It always asks whether to end the shift or just
     * minimise.
     */
    override fun onBackPressed() {
        exitAppDialog()
    }

    /**
     * The negative button, labelled "yes", ends the shift on the server through ExitAppAsync. The
     * positive button, "just minimise", calls moveTaskToBack, which keeps this activity and its
     * task alive in the background.
     */
    fun exitAppDialog() {
        MaterialDialog(mContext)
            .negativeButton(null, "ДА") {
                ExitAppAsync().execute()
            }.title(null, "Закрытие смены")
            .message(null, "Вы действительно хотите закрыть смену?", null)
            .positiveButton(null, "Просто свернуть") {
                moveTaskToBack(true)
            }.show()
    }

    /**
     * Cancels a pending carRunnable post on handler. addMyMarkerOnMap schedules one for each fix
     * after the first.
     */
    fun stopRepeatingTask() {
        if (staticCarRunnable != null) {
            handler.removeCallbacks(carRunnable)
        }
    }


    /**
     * The location receiver and the content observer are registered in onResume, so they are
     * released here. Exceptions are swallowed because unregisterReceiver throws when nothing is
     * registered, and myObserver!! throws while the observer is still null.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(broadcastReceiver)
            contentResolver.unregisterContentObserver(myObserver!!)
            stopRepeatingTask()
        } catch (e: Exception) {
        }

        // Clears every pending post on the shared handler. That includes the car animation, the 5
        // s follow-camera post and the blink loop, which reposts itself on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The message receiver lives from onStart to onStop, so the badges update even while the
     * screen is paused but still visible. The try/catch absorbs a double registration error.
     */
    override fun onStart() {
        super.onStart()
        try {
            registerReceiver(mMessageReceiver, mIntentFilter)
        } catch (e: Exception) {
        }
    }

    /**
     * Unregistering before super.onStop pairs with the onStart registration. The catch covers the
     * case where registration failed earlier.
     */
    override fun onStop() {
        try {
            unregisterReceiver(mMessageReceiver)
        } catch (e: Exception) {
        }
        super.onStop()
    }


    public override fun onResume() {
        super.onResume()
        // onResume is also called directly while resumed, so a running blink loop stops first.
        handler.removeCallbacks(blinkingPointACircleRunnable)
        blinkPointACircleHandler.removeCallbacks(blinkingPointACircleRunnable)
        // Starts the blink loop after a delay of HF.second.
        blinkPointACircleHandler.postDelayed(blinkingPointACircleRunnable, HF.second.toLong())

        // The cancelled-order notice is shown once, with the stored address in the text, and then
        // the key is removed so it does not come back on the next resume.
        if (statusPrefs.contains("ORDER_TO_ADDRESS_CANCELLED")) {
            MaterialDialog(mContext)
                .message(null, "ЗАКАЗ ПО АДРЕСУ ${statusPrefs.getString("ORDER_TO_ADDRESS_CANCELLED","")} БЫЛ ОТМЕНЕН!", null)
                .positiveButton(null, "Закрыть", null)
                .show()
            statusPrefs.edit().remove("ORDER_TO_ADDRESS_CANCELLED").apply()
        }


        //check order status
        if (storedOrderPrefs.getString("customer_id", "") != "") {
            // Routing by stored status: 2 opens OrderAcceptActivity, 3 opens InPlaceActivity, and
            // 4 or 13 open OrderProcessActivity. Any other value, including the default 5, opens
            // nothing. In every case the return below skips the rest of the setup.
            val order_status = storedOrderPrefs.getInt("order_status", 5)
            if (order_status == 2) {
                val intent = Intent(mContext, OrderAcceptActivity::class.java)
                // The stored start time is passed on. When it is missing, the current time is sent
                // instead.
                intent.putExtra(
                    "start_page_order_time",
                    storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis())
                )
                startActivity(intent)
                // Finishing means the back button in the order screen does not return to this map.
                finish()
            } else if (order_status == 3) {
                val intent = Intent(mContext, InPlaceActivity::class.java)
                intent.putExtra(
                    "start_page_order_time",
                    storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis())
                )
                startActivity(intent)
                finish()
            } else if (order_status == 4 || order_status == 13) {
                // This status restarts location tracking with a plain startService before the
                // order process screen opens.
                val serviceIntent = Intent(mContext, LocationTrackerOPService::class.java)
                startService(serviceIntent)

                var intent = Intent(mContext, OrderProcessActivity::class.java)
                startActivity(intent)
                finish()
            }
            // With an order in progress, none of the receivers, observers or markers below are set
            // up for this resume.
            return
        }

        // Driver photos

        txtUpdatePhotos!!.setText(Html.fromHtml(getString(R.string.update_photos_required)))
        txtUpdatePhotos!!.visibility = View.GONE

        if (authPrefs.getBoolean("car_photo_required", false)) {
            txtUpdatePhotos!!.visibility = View.VISIBLE

        } else if (authPrefs.getBoolean("id_photo_required", false)) {
            txtUpdatePhotos!!.visibility = View.VISIBLE

        } else if (authPrefs.getBoolean("tp_photo_required", false)) {
            txtUpdatePhotos!!.visibility = View.VISIBLE
        }

        // onResume is also called directly while resumed, so a previous registration goes first.
        try {
            // Unregistering first means a direct onResume call from the buttons or
            // onActivityResult cannot register the same receiver twice.
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
        }
        registerReceiver(broadcastReceiver, intentFilter)

        //START OBSERVE UPDATE LISTENER SENDER
        val handler = Handler()
        myObserver?.let { contentResolver.unregisterContentObserver(it) }
        myObserver = MyObserver(handler)
        // notifyForDescendants is true, so a change to any URI under /students also triggers the
        // observer.
        val contentProviderObserverUri =
            Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".db.StudentsProvider" + "/students")
        contentResolver.registerContentObserver(
            contentProviderObserverUri,
            true,
            myObserver!!
        )
        //UPDATE NOTIFICATION

        updateNotification()

        prefs.edit().putString("last_activity_name", "MainActivity").apply()

        // Restores the saved fix whatever its age, with "dummy" as the provider when none was
        // saved. addMyMarkerOnMap does nothing yet if the map is not ready.
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            myLastLocation = Location(lastLocationPrefs.getString("last_location_provider", "dummy"))
            myLastLocation!!.latitude = lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
            myLastLocation!!.longitude = lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
            myLastLocation!!.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0f)
            myLastLocation!!.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0f)
            myLastLocation!!.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0f)
            myLastLocation!!.time = lastLocationPrefs.getLong("lastLocation_time", 0)
            addMyMarkerOnMap()
        }

        val serviceIntent = Intent(mContext, LocationTrackerOPService::class.java)
        startService(serviceIntent)

        // When the point-B feature is switched off, every stored filter key is cleared. Because of
        // that, the add/remove calls below remove any point B already on the map.
        if (!appPrefs.getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false)) {
            appPrefs.edit()
                .remove("FILTER_ORDERS_TO_MY_POINT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                .commit()
        }
        // Every filter view starts hidden, and only the current state shows them again.
        orderStartPoint.visibility = View.GONE
        orderToMyPoint.visibility = View.GONE
        searchingCompanionOrders.visibility = View.GONE

        // When the filter is on, the start-point and point-B buttons appear, labelled with the
        // stored title or a default text. When it is off, the add methods draw the markers if a
        // LAT key remains, or remove them if it does not.
        if (appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)) {
            orderStartPoint.visibility = View.VISIBLE
            orderToMyPoint.visibility = View.VISIBLE
            if (appPrefs.getString("FILTER_ORDERS_TO_MY_POINT_TITLE", "") != "") {
                orderToMyPoint.text =
                    appPrefs.getString("FILTER_ORDERS_TO_MY_POINT_TITLE", "")
            } else {
                orderToMyPoint.text = getString(R.string.set_point_b)
            }
        } else {
            addMyMarkerCircleOnMap()
            addPointBMarkerCircleOnMap()
            addPointBMarkerOnMap()
        }

        if (lastLocationPrefs!!.contains("lastLocation_time")) {
            // 1000 * 60 * 30 = 1,800,000 ms. A fix saved 20 minutes ago passes and one saved 40
            // minutes ago does not. Only fresh fixes redraw the circles and point B here and frame
            // the two points.
            if (lastLocationPrefs.getLong("lastLocation_time", 0) > System.currentTimeMillis() - (1000 * 60 * 30 /* 30 минут */)) {

                myLastLocation = Location(lastLocationPrefs.getString("last_location_provider", ""))
                myLastLocation!!.latitude =
                    lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
                myLastLocation!!.longitude =
                    lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
                myLastLocation!!.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0f)
                myLastLocation!!.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0f)
                myLastLocation!!.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0f)
                addMyMarkerOnMap()
                // Filter to start point
                addMyMarkerCircleOnMap()
                if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
                    addPointBMarkerOnMap()
                    addPointBMarkerCircleOnMap()
                    moveMapToAB()
                }
            }
        }

        // Without a stored point B the camera follows the driver. With one, both points are drawn
        // and framed together.
        if (!appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            moveMapToMyLocation()
        } else {
            addPointBMarkerOnMap()
            addPointBMarkerCircleOnMap()
            moveMapToAB()
        }

        // Clears only the point-B coordinates and title, not the FILTER_ORDERS_TO_MY_POINT flag.
        // It removes the three map objects and then calls onResume directly to rebuild the screen
        // without point B.
        findViewById<Button>(R.id.searchingCompanionOrders).setOnClickListener {

            appPrefs.edit()
                .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                .commit()
            if (pointBMarkerCircle != null) {
                pointBMarkerCircle?.remove()
                pointBMarkerCircle = null
            }

            if (pointBMarker != null) {
                pointBMarker?.remove()
                pointBMarker = null
            }
            if (driverCarMarkerCircle != null) {
                driverCarMarkerCircle?.remove()
                driverCarMarkerCircle = null
            }

            onResume()
        }

        findViewById<Button>(R.id.orderToMyPoint).setOnClickListener(
            MyPointsClickListener(this)
        )
        orderStartPoint.setOnClickListener { startActivity(Intent(mContext, OrderToMyPointOnMap::class.java)) }
    }

    /**
     * Sets both badges. Available orders is the row count of StudentsProvider.CONTENT_URI, with a
     * null cursor counted as 0. Notifications is the number of Message entities whose read flag is
     * false. A badge is hidden when its count is 0 or less.
     */
    private fun updateNotification() {
        var mCursor: Cursor? =
            contentResolver.query(StudentsProvider.CONTENT_URI, null, null, null, null)
        val count: Int
        if (mCursor != null) {
            count = mCursor.count
            // The cursor is closed as soon as the count is read. Only the number is needed.
            if (!mCursor.isClosed) {
                mCursor.close()
                mCursor = null
            }
        } else {
            count = 0
        }

        availableOrdersCount!!.text = count.toString()
        if (count <= 0) {
            availableOrdersCount!!.visibility = View.GONE
        } else {
            availableOrdersCount!!.visibility = View.VISIBLE
        }

        // The ObjectBox query counts in the store, so no entities are loaded. count() returns a
        // Long that is narrowed to Int.
        var new_notifications_count = messageBox!!.query().equal(Message_.read, false).build().count().toInt()
        notificationsCount!!.text = new_notifications_count.toString()
        if (new_notifications_count <= 0) {
            notificationsCount!!.visibility = View.GONE
        } else {
            notificationsCount!!.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing until both a fix and the map exist. Every fix that reaches the map is appended
     * to polyLineList, including the first one that creates the marker.
     */
    private fun addMyMarkerOnMap() {
        if (myLastLocation == null) return
        else if (googleMap == null) return
        else {
            val latLng = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)

            polyLineList.add(latLng)
            // The first fix creates the car marker and centres the camera on it. Later fixes rotate
            // the marker and let StaticCarRunnable move it from its last point to the new one.
            if (driverCarMarker == null) {
                // The camera is centred on the first fix before the marker exists. With point B
                // present, moveMapToMyLocation leaves the camera alone.
                moveMapToMyLocation()
                val markerOptions = MarkerOptions()
                markerOptions.anchor(0.5f, 0.5f)
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            bitmapSizeByScale(
                                R.drawable.ic_online_taxi_car48,
                                1.3f
                            )
                        )
                    )
                    .position(latLng)
                // A flat marker rotated to the bearing keeps the car icon pointing along the
                // direction of travel when the map itself is rotated.
                markerOptions.rotation(myLastLocation!!.bearing).flat(true)
                driverCarMarker = googleMap!!.addMarker(markerOptions)
            } else {
                driverCarMarker!!.rotation = myLastLocation!!.bearing
                // A zero delay still runs the car runnable on the next main-loop turn, not inside
                // this call.
                handler.postDelayed(carRunnable, 0)
            }
        }
    }

    /**
     * Draws or moves the driver's radius circle while a point-B LAT key exists, and removes it
     * otherwise. The blinked argument then picks the colours: true gives a lighter fill and a
     * solid orange button, false gives a darker fill and a half-transparent button.
     */
    private fun addMyMarkerCircleOnMap(blinked: Boolean = false) {

        if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            if (myLastLocation == null) return
            else if (googleMap == null) return
            else {
                val latLng = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
                if (driverCarMarkerCircle == null) {
                    // The radius is in metres and comes from "order_spread_radius", 1500 by
                    // default, the same value point B's circle uses. The fill is ARGB, where 0x66
                    // alpha is about 40% opacity.
                    driverCarMarkerCircle = googleMap!!.addCircle(
                        CircleOptions()
                            .center(latLng)
                            .radius(appPrefs.getInt("order_spread_radius", 1500).toDouble())
                            .strokeWidth(1f)
                            .fillColor(0x6632CD32)
                    )
                } else {
                    driverCarMarkerCircle!!.center = latLng
                }
            }
        } else {
            if (driverCarMarkerCircle != null) {
                driverCarMarkerCircle!!.remove()
                driverCarMarkerCircle = null
            }
        }
        // The point-B button is reset to half-transparent red first. Only the branch without point
        // B blinks it.
        orderToMyPoint.setBackgroundResource(R.color.app_red_half_transparent)
        if (pointBMarker != null) {
            findViewById<Button>(R.id.searchingCompanionOrders).visibility = View.VISIBLE
            // pointBMarker, driverCarMarkerCircle and pointBMarkerCircle are created under the
            // same conditions, which are a LAT key, a fix and a map, so the !! dereferences rely
            // on them existing together. 0xA8 alpha is about 66%, and toInt() is needed because a
            // literal above 0x7FFFFFFF is a Long in Kotlin.
            driverCarMarkerCircle!!.fillColor = if (blinked) 0x6632CD32 else 0xA832CD32.toInt()
            pointBMarkerCircle!!.fillColor = if (blinked) 0x66DB1919 else 0xA8DB1919.toInt()
            findViewById<Button>(R.id.searchingCompanionOrders).setBackgroundResource(
                if (blinked) R.color.app_orange else R.color.app_orange_half_transparent
            )
        } else {
            orderToMyPoint.setBackgroundResource(if (blinked) R.color.app_red else R.color.app_red_half_transparent)
        }
    }

    /**
     * Point B comes from the stored float coordinates, with 0 for a missing LON. It also waits for
     * a driver fix, so it appears only once the driver's own position is known.
     */
    private fun addPointBMarkerOnMap() {
        if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            if (myLastLocation == null) return
            else if (googleMap == null) return
            else {
                val lt = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0f)
                val lg = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0f)
                val latLng = LatLng(lt.toDouble(), lg.toDouble())

                if (pointBMarker == null) {
                    val markerOptions = MarkerOptions()
                    markerOptions.anchor(0.5f, 0.5f)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                bitmapSizeByScale(
                                    R.mipmap.ic_point_b_red,
                                    1.1f
                                )
                            )
                        )
                        .position(latLng)
                    // A flat marker is drawn on the map plane and turns with the map.
                    markerOptions.flat(true)
                    pointBMarker = googleMap!!.addMarker(markerOptions)
                } else {
                    pointBMarker!!.position = latLng
                }
            }
        } else {
            if (pointBMarker != null) {
                pointBMarker!!.remove()
                pointBMarker = null
            }
        }
    }

    /**
     * The circle around point B uses the same stored radius as the driver's circle. It is created
     * once and then only re-centred.
     */
    private fun addPointBMarkerCircleOnMap() {
        if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            if (myLastLocation == null) return
            else if (googleMap == null) return
            else {
                val lt = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0f)
                val lg = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0f)
                val latLng = LatLng(lt.toDouble(), lg.toDouble())
                if (pointBMarkerCircle == null) {
                    pointBMarkerCircle = googleMap!!.addCircle(
                        CircleOptions()
                            .center(latLng)
                            .radius(appPrefs.getInt("order_spread_radius", 1500).toDouble())
                            .strokeWidth(1f)
                            .fillColor(0x66DB1919)
                    )
                } else {
                    pointBMarkerCircle!!.center = latLng
                }
            }
        } else {
            if (pointBMarkerCircle != null) {
                pointBMarkerCircle!!.remove()
                pointBMarkerCircle = null
            }
        }
    }

    /**
     * Decodes the resource and scales both sides by the factor with rounding. For example, a 96x96
     * icon at 1.3 gives Math.round(124.8) = 125 px per side. filter = false uses nearest-neighbour
     * scaling.
     */
    fun bitmapSizeByScale(drawable_id: Int, scale: Float): Bitmap {
        val b = BitmapFactory.decodeResource(resources, drawable_id)
        return Bitmap.createScaledBitmap(
                b,
                Math.round((b.width * scale)),
                Math.round((b.height * scale)),
                false
            )
    }

    /**
     * Stores the map and passes it to HF.dbGisMap. It then picks a start point: the first city,
     * then the configured city, then the saved last location, each overriding the one before. It
     * also installs the camera-idle follow logic and draws whatever markers the current state
     * allows.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        HF.dbGisMap(googleMap, mContext)

        // With no city locations it returns before the idle listener and markers are set up.
        if (Constants.citiesLocations.size == 0) return
        var latitude = Constants.citiesLocations[0].latitude
        var longitude = Constants.citiesLocations[0].longitude

        val city_id = cityPrefs.getString("city", "")
        // City numbers are 1-based: a stored "3" matches i = 2 and so uses citiesLocations[2].
        val number = Integer.parseInt(city_id!!)
        for (i in 0 until Constants.CITIES.size) {
            val j = i + 1
            if (number == j) {
                latitude = Constants.citiesLocations[i].latitude
                longitude = Constants.citiesLocations[i].longitude
            }
        }

        // A saved last location takes priority over the city centre for the first camera move.
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            latitude = lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
            longitude = lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
        }
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(latitude, longitude),
                CURRENT_ZOOM
            )
        )

        // Remembers the user's zoom, so later recentring keeps it. If the car is visible when the
        // camera stops, a recentre is posted 5000 ms later; each idle event posts its own.
        googleMap.setOnCameraIdleListener {
            CURRENT_ZOOM = googleMap.cameraPosition.zoom
            if (isMyMarkerInScreen()) {
                handler.postDelayed(followMyMarkerRunnable, 5000)
            }
        }

        // Any fix restored in onResume before the map was ready can now create the car marker.
        addMyMarkerOnMap()

        if (lastLocationPrefs.contains("lastLocation_time")) {
            // The same 30-minute freshness rule as in onResume. Only a recent fix rebuilds the
            // circles and point B here.
            if (lastLocationPrefs.getLong("lastLocation_time", 0) > System.currentTimeMillis() - (1000 * 60 * 30 /* 30 минут */)) {
                myLastLocation = Location(lastLocationPrefs.getString("last_location_provider", ""))
                myLastLocation!!.latitude =
                    lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
                myLastLocation!!.longitude =
                    lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
                myLastLocation!!.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0f)
                myLastLocation!!.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0f)
                myLastLocation!!.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0f)
                addMyMarkerCircleOnMap()
                if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
                    addPointBMarkerOnMap()
                    addPointBMarkerCircleOnMap()
                    moveMapToAB()
                }
            }
        }
        if (!appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            moveMapToMyLocation()
        } else {
            addPointBMarkerOnMap()
            addPointBMarkerCircleOnMap()
        }
    }

    /**
     * Tests whether the car marker lies inside the current visible bounds. It returns false before
     * the marker exists. googleMap!! holds because the only caller is the idle listener on that
     * map.
     */
    private fun isMyMarkerInScreen(): Boolean {
        return if (driverCarMarker != null) {
            val visibleRegion = googleMap!!.projection.visibleRegion
            val latLngBounds = visibleRegion.latLngBounds
            latLngBounds.contains(driverCarMarker!!.position)
        } else false
    }

    /**
     * Posts the saved driver coordinates and turns a successful reply into a stored order with
     * status 13, then opens OrderProcessActivity.
     */
    inner class GetFromOnboard : AsyncTask<String, String, String>() {
        var httpURLConnection: HttpURLConnection? = null
        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        /**
         * Returns the response body as a string. A 200 gives the body, 401 or 403 gives "" after
         * broadcasting "show_session_expired", and any other code gives the error body. On an
         * exception it returns whatever had been read so far, often "".
         */
        override fun doInBackground(vararg params: String?): String {
            val result = StringBuilder()
            val pref = getSharedPreferences("auth_prefs", 0)
            val auth_token = pref.getString("auth_token", "")
            try {
                this.httpURLConnection =
                    URL(ApiUrl.GET_BOARD_API).openConnection() as HttpURLConnection
                this.httpURLConnection!!.setDoOutput(true)
                this.httpURLConnection!!.setDoInput(true)
                this.httpURLConnection!!.setRequestMethod("POST")
                this.httpURLConnection!!.setRequestProperty("Content-Type", "application/json")
                this.httpURLConnection!!.setRequestProperty(
                    "User-agent",
                    System.getProperty("http.agent")
                )
                this.httpURLConnection!!.setRequestProperty("Authorization", auth_token)
                val jsonParam = JSONObject()

                // The default -1 marks a missing saved value. Coordinates are sent only when a
                // positive latitude is stored; otherwise the body is the empty object {}.
                if (lastLocationPrefs.getFloat("lastLocation_lat", -1f) > 0) {
                    jsonParam.put("latitude", lastLocationPrefs.getFloat("lastLocation_lat", -1f))
                    jsonParam.put("longitude", lastLocationPrefs.getFloat("lastLocation_lng", -1f))
                }

                val os = this.httpURLConnection!!.getOutputStream()
                val writer =
                    BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(jsonParam.toString())
                writer.flush()
                writer.close()
                os.close()
                // The body is already written, so connect() here returns without sending anything
                // again, and the request goes out with the first stream access.
                this.httpURLConnection!!.connect()
                val responseCode = this.httpURLConnection!!.getResponseCode()
                Log.d("rcode", responseCode.toString())
                if (responseCode == 200) {
                    val br =
                        BufferedReader(
                            InputStreamReader(
                                this.httpURLConnection!!.getInputStream()
                            )
                        )
                    while (true) {
                        val line = br.readLine() ?: break
                        result.append(line)
                    }
                    br.close()
                    return result.toString()
                } else if (responseCode == 401 || responseCode == 403) {
                    sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else {
                    val br = BufferedReader(
                        InputStreamReader(
                            this.httpURLConnection!!.getErrorStream()
                        )
                    )
                    while (true) {
                        val line = br.readLine() ?: break
                        result.append(line)
                    }
                    br.close()
                    return result.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return result.toString()
            } finally {
                // The connection is closed on every path, including early returns and exceptions.
                this.httpURLConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // When the activity is finishing, it returns before dismissing the progress dialog or
            // touching any views.
            if (isFinishing) return
            try {
                dismissProgressDialog()

                // An empty or non-JSON result throws JSONException, which ends in the "try later"
                // toast.
                val jsonObject = JSONObject(result)
                if (jsonObject.getBoolean("success")) {
                    val customer_id = jsonObject.getString("order_id")
                    val editor: SharedPreferences.Editor = storedOrderPrefs.edit()
                    editor.putString("customer_id", customer_id)
                    // Status 13 is one of the values onResume sends to OrderProcessActivity, so a
                    // later resume goes back there.
                    editor.putInt("order_status", 13)

                    // tariff_id is optional. A null or non-integer value leaves "order_tariff_id"
                    // unchanged.
                    if (!jsonObject.isNull("tariff_id")) {
                        try {
                            editor.putInt("order_tariff_id", jsonObject.getInt("tariff_id"))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    editor.apply()
                    val intent = Intent(mContext, OrderProcessActivity::class.java)
                    intent.putExtra("waitMinute", "0")
                    startActivity(intent)
                } else {
                    // On failure the server's "data" text is shown to the driver as it is.
                    val data = jsonObject.getString("data")
                    Toast.makeText(
                        applicationContext,
                        data,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Попробуйте позже. ", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Sends the driver's status to the server and, on success, saves it as the confirmed status.
     */
    inner class UpdateStatusAsyncT : AsyncTask<Void, Void, String>() {
        // The status this task sends. STATUS may change with another tap before it ends.
        private val status = STATUS

        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        /**
         * The body nests the status. For example, STATUS "12" gives {"driver":{"status":"12"}}.
         * The return value is the reply body, "" on 401 or 403, or what was read before an
         * exception.
         */
        override fun doInBackground(vararg params: Void?): String {
            val sb = StringBuilder()
            val auth_token = authPrefs.getString("auth_token", "")

            try {
                val url = URL(ApiUrl.STATUS_API)
                var urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.doOutput = true
                urlConnection.doInput = true
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"))
                urlConnection.setRequestProperty("Authorization", auth_token)
                val jsonObject = JSONObject()
                jsonObject.put("status", status)
                val param = JSONObject()
                param.put("driver", jsonObject)
                Log.d("LOG", param.toString())
                //Send request
                val os = urlConnection.outputStream
                val writer =
                    BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(param.toString())
                writer.flush()
                writer.close()
                os.close()
                urlConnection.connect()
                //Get Response
                val rcode = urlConnection.responseCode
                Log.d("rcode", rcode.toString())
                if (rcode == 200) {
                    val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
                    while (true) {
                        val line = br.readLine() ?: break
                        sb.append(line)
                    }
                    br.close()
                } else if (rcode == 401 || rcode == 403) {
                    // A session problem is broadcast under the "show_session_expired" action and
                    // the returned "" leads to the error toast.
                    sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else {
                    val br = BufferedReader(InputStreamReader(urlConnection.errorStream))
                    while (true) {
                        val line = br.readLine() ?: break
                        sb.append(line)
                    }
                    br.close()
                }
                Log.d("Result ", sb.toString())
            } catch (u: MalformedURLException) {
                u.printStackTrace()
                Log.d("Kata", "Kata boldu 1")
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 2")
            } catch (e: JSONException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 3")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return sb.toString()
        }

        /**
         * A finishing activity skips everything. Otherwise the progress dialog closes first, so it
         * closes on every outcome, including a parse failure.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (isFinishing) return
            dismissProgressDialog()
            try {
                // A successful reply must carry a boolean "success"; if it is missing, getBoolean
                // throws JSONException.
                val jsonObject = JSONObject(result)
                if (jsonObject.getBoolean("success")) {
                    // The local status copy changes only after the server reports success, to the
                    // status this task sent. A failure leaves the previous value in place.
                    statusPrefs.edit().putString("status", status).apply()

                } else {
                    Toast.makeText(
                        applicationContext,
                        "Произошла ошибка! Попробуйте еще раз! ",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                // No answer reached the server either, so the driver is told the same.
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте еще раз! ", Toast.LENGTH_LONG).show()
            }
        }
    }

    //OFF LINE SETTING
    private inner class ExitAppAsync : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        /**
         * Posts an empty body to the offline-status endpoint and returns the reply text with the
         * same code handling as the other tasks: "" on 401 or 403.
         */
        override fun doInBackground(vararg params: Void?): String {
            val result = StringBuilder()
            val pref = getSharedPreferences("auth_prefs", 0)
            val auth_token = pref.getString("auth_token", "")
            try {
                val url = URL(ApiUrl.DRIVER_SET_OFFLINE_STATUS_API)
                var urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.doOutput = true
                urlConnection.doInput = true
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"))
                urlConnection.setRequestProperty("Authorization", auth_token)
                //Send request
                val os = urlConnection.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write("")
                writer.flush()
                writer.close()
                os.close()
                urlConnection.connect()
                //Get Response
                val rcode = urlConnection.responseCode
                Log.d("rcode", rcode.toString())
                if (rcode == 200) {
                    val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
                    while (true) {
                        val line = br.readLine() ?: break
                        result.append(line)
                    }
                    br.close()
                } else if (rcode == 401 || rcode == 403) {
                    sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else {
                    val br = BufferedReader(InputStreamReader(urlConnection.errorStream))
                    while (true) {
                        val line = br.readLine() ?: break
                        result.append(line)
                    }
                    br.close()
                }
                Log.d("Result ", result.toString())
            } catch (u: MalformedURLException) {
                u.printStackTrace()
                Log.d("Kata", "Kata boldu 1")
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 2")
            } catch (e: Exception) {
                // An error reply without a body has no error stream to read.
                e.printStackTrace()
            }
            return result.toString()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (isFinishing) return
            try {
                dismissProgressDialog()
                val jsonObject = JSONObject(result)

                // On success it cancels all of this app's notifications, marks the status as "0"
                // and tells a running tracking service to exit. finishAffinity then closes every
                // activity in this task.
                if (jsonObject.getBoolean("success")) {
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancelAll()

                    statusPrefs.edit().putString("status", "0").apply()
                    if (HF.isServiceRunning(mContext, LocationTrackerOPService::class.java)) {
                        val stopServiceIntent =
                            Intent(mContext, LocationTrackerOPService::class.java)
                        // The "action_exit" action is delivered through startService to the
                        // service instance that is already running, not used to start a new one.
                        stopServiceIntent.action = "action_exit"

                        startService(stopServiceIntent)
                    }

                    finishAffinity()
                } else {
                    val data = jsonObject.getString("data")

                    Toast.makeText(
                        applicationContext,
                        data,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Both onChange overloads lead to updateNotification, so the badges refresh whichever overload
     * the system calls.
     */
    private inner class MyObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            this.onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            updateNotification()
        }
    }


    /**
     * RESULT_OK from the driver info screen ends the shift. RESULT_OK from address selection
     * rebuilds the screen through onResume. super is called afterwards, so fragments still receive
     * their results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DRIVER_INFO_ACTIVITY_RESULT_CODE && resultCode == RESULT_OK) {
            ExitAppAsync().execute()
        }
        if (requestCode == CHOOSE_ADDRESS_CODE && resultCode == RESULT_OK) {
            onResume()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Listens for "new_message" only while the screen is started, and recounts both badges on each
     * one.
     */
    private val mIntentFilter = IntentFilter("new_message")
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) return
            if (intent.action == "new_message") {
                updateNotification()
            }
        }
    }

    private val intentFilter = IntentFilter("location_update")
    /**
     * Each "location_update" with extras replaces myLastLocation with a new Location whose fields
     * come from the extras. The car marker and the driver circle then follow it. The float
     * coordinates come from the extras as the sender put them.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast with no extras is ignored and leaves the previous fix in place.
            val extras = intent.extras ?: return
            myLastLocation =
                Location(extras.getString("last_location_provider", "dummy"))

            if (extras.containsKey("last_location_provider")) {
                myLastLocation!!.latitude = extras.getFloat("lastLocation_lat", 0f).toDouble()
                myLastLocation!!.longitude = extras.getFloat("lastLocation_lng", 0f).toDouble()
                myLastLocation!!.bearing = extras.getFloat("lastLocation_bearing", 0f)
                myLastLocation!!.speed = extras.getFloat("lastLocation_speed", 0f)
                myLastLocation!!.accuracy = extras.getFloat("lastLocation_accuracy", 0f)
                myLastLocation!!.time = extras.getLong("lastLocation_time", 0)
            }
            addMyMarkerOnMap()
            addMyMarkerCircleOnMap()
        }
    }

    /**
     * Posted from the camera-idle listener. It does nothing after the activity starts finishing,
     * and without fromClick it does not disturb an A-to-B framing.
     */
    private val followMyMarkerRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && googleMap != null) moveMapToMyLocation()
        }
    }
    private val blinkPointACircleHandler = Handler()
    /**
     * Reposts itself on the shared handler every HF.second and then redraws the circles. The
     * parity of the current epoch second picks the colours; for example, second 1234 is even, so
     * blinked is true. onPause stops it through handler.removeCallbacksAndMessages.
     */
    val blinkingPointACircleRunnable = object : Runnable {
        override fun run() {
            handler.postDelayed(this, HF.second.toLong())
            addMyMarkerCircleOnMap((System.currentTimeMillis() / 1000).toInt() % 2 == 0)
        }
    }

    var polyLineList: MutableList<LatLng> = mutableListOf()
    /**
     * Main-thread handler shared by the car animation, the follow-camera post and the blink loop.
     * onPause clears it completely.
     */
    val handler = Handler()
    /**
     * A single animator from 0 to 1 reused by every run of staticCarRunnable.
     */
    var valueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val carRunnable = StaticCarRunnable(this)
    /**
     * Each run configures the shared animator for 10,000 ms with linear timing, attaches a fresh
     * fraction listener and starts it. For example, v moves from 0 to 0.5 over the first 5 s.
     */
    val staticCarRunnable: Runnable? = object : Runnable {
        override fun run() {
            valueAnimator.duration = 10000
            valueAnimator.interpolator = LinearInterpolator()
            val fractionListener = ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                v = valueAnimator.animatedFraction
            }
            valueAnimator.addUpdateListener(fractionListener)
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    // The animator is shared, so this run's listeners end with its animation.
                    valueAnimator.removeUpdateListener(fractionListener)
                    animator.removeListener(this)
                }

                override fun onAnimationRepeat(animator: Animator) {}

                override fun onAnimationCancel(animator: Animator) {

                }
            })
            valueAnimator.start()
        }
    }

    companion object {
        /**
         * Request code for DriverInfoActivity, matched in onActivityResult to end the shift on
         * RESULT_OK.
         */
        const val DRIVER_INFO_ACTIVITY_RESULT_CODE = 551
        private const val BATTERY_OPTIMIZATION_CODE = 724
    }

    /**
     * Logs one app event named "driver_opened_app_logged_in" on each onCreate, through the
     * platform SDK logger created for this context.
     */
    fun logEvent() {
        val logger = AppEventsLogger.newLogger(mContext)
        logger.logEvent("driver_opened_app_logged_in")
    }
}
