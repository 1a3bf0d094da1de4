/*
 * Runs the driver's screen for an accepted order while the driver heads to the client. It loads
 * the stored order from preferences, shows the phone and address, runs an elapsed-time counter,
 * and draws the driver's car, the client's pickup marker and a straight line between them on a
 * map. GPS fixes pass through MyLocationListener into setMarker, setUsersMarker and a camera fit,
 * and onMapReady does the same drawing once the map exists. The arrival button checks the distance
 * to the client and then posts the arrival in InPlaceAsyncT, whose success path stops the timer
 * and GPS and opens InPlaceActivity. An empty customer_id in the order preferences means there is
 * no active order: onResume leaves the screen and the timer stops.
 */
package kg.onlinetaxi.main.accept

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil

import io.objectbox.Box

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.DecimalFormat
import java.util.ArrayList

import kg.onlinetaxi.Constants
import kg.onlinetaxi.R
import kg.onlinetaxi.bg.LocationTrackerOPService
import kg.onlinetaxi.db.ClientMessage
import kg.onlinetaxi.db.ClientMessage_
import kg.onlinetaxi.db.Message
import kg.onlinetaxi.db.Message_
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.login.ConnectionActivity
import kg.onlinetaxi.login.WelcomeActivity
import kg.onlinetaxi.main.driver.ClientChatActivity
import kg.onlinetaxi.main.driver.TSChatActivity
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnMapReadyCallback so that onMapReady receives the map requested in onCreate through
 * getMapAsync.
 */
class OrderAcceptActivity : MyAppCompatActivity(), OnMapReadyCallback {

    private var maddress: TextView? = null
    private var messages: FrameLayout? = null
    private lateinit var mphone: TextView
    private lateinit var mplace: Button
    private lateinit var callOperator: Button
    private lateinit var navigatorToClient: Button
    private var mtimer: TextView? = null

    private var latitude: String? = null
    private var longitude: String? = null
    /**
     * Read from the order preferences; the values "1" and "2" show the client chat button and make
     * showMessages offer a choice between two chats.
     */
    private var user_type: String? = null
    /**
     * Fixed at "0", so the client marker is always drawn without rotation.
     */
    private val bearing = "0"


    /**
     * Unread counts written by updateNotification; showMessages reads them to label its dialog
     * entries.
     */
    var tsUnread: Int = 0
    var chatUnread: Int = 0
    private var notificationsCount: TextView? = null
    private var notificationsCountClient: TextView? = null


    private var startPoint: Marker? = null
    private var userMarker: Marker? = null
    /**
     * The car marker. It is created by setMarker, and staticCarRunnable moves it between
     * startPosition and endPosition, keeping the last fraction in v and the last interpolated
     * point in lat and lng.
     */
    var myLocationMarker: Marker? = null
    var startPosition: LatLng? = null
    var endPosition: LatLng? = null
    var v: Float = 0f
    var lat: Double = 0.0
    var lng: Double = 0.0
    private lateinit var locationManager:LocationManager
    private lateinit var locationListener:LocationListener

    private var mMap: GoogleMap? = null
    /**
     * Holds the one line drawn from the driver to the client; setUsersMarker removes the old line
     * before adding a new one, so only one is ever shown.
     */
    private var lineFromMeToClient: Polyline? = null
    /**
     * The latest fix. It is null until a GPS or stored fix arrives, and the buttons and map code
     * check it before using it.
     */
    private var myLastLocation: Location? = null
    private lateinit var storedOrderPrefs: SharedPreferences
    private lateinit var cityPrefs: SharedPreferences
    private lateinit var tariffPrefs: SharedPreferences
    private var messageBox: Box<Message>? = null

    /**
     * Epoch milliseconds the timer counts from. It comes from the intent extra
     * "start_page_order_time", or is the current time when there are no extras.
     */
    private var startTime: Long = 0

    /**
     * Without a customer_id the order counts as ended, so the screen hands off to
     * ConnectionActivity. finish() does not return, so the badges are still refreshed before the
     * activity closes.
     */
    override fun onResume() {
        super.onResume()
        if (storedOrderPrefs.getString("customer_id", "") == "") {
            startActivity(Intent(mContext, ConnectionActivity::class.java))
            finish()
        }
        updateNotification()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the location tracking service each time this screen is created; a successful
        // arrival in onPostExecute starts it again.
        startService(Intent(mContext, LocationTrackerOPService::class.java))
        val app = application as MyApp
        messageBox = app.boxStore.boxFor(Message::class.java)
        storedOrderPrefs = getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE)
        cityPrefs = getSharedPreferences("city_prefs", Context.MODE_PRIVATE)
        tariffPrefs = getSharedPreferences("tariff_prefs", Context.MODE_PRIVATE)

        // The preferences are read before the layout is set, but setOrderData below needs the
        // views, so it has to come after the findViewById calls.
        setContentView(R.layout.activity_order_accept)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        messages = findViewById(R.id.messages)
        mphone = findViewById(R.id.number)
        maddress = findViewById(R.id.address)
        mtimer = findViewById(R.id.time)
        mplace = findViewById(R.id.inplace)
        callOperator = findViewById(R.id.callOperator)
        navigatorToClient = findViewById(R.id.navigatorToClient)

        notificationsCount = findViewById(R.id.count_badge)
        notificationsCountClient = findViewById(R.id.count_badge_client)


        HF.checkGPSEnabled(this)

        // Must run before the user_type check near the end of onCreate and before any map drawing,
        // because both read the user_type, latitude and longitude that it fills.
        setOrderData()
        // Resuming from the extra keeps the counter going across a restart. For example, an extra
        // 90,000 ms older than now shows 01:30 on the first tick. If there are extras but no such
        // key, the count starts from now.
        if (intent != null && intent.getExtras() != null) {
            startTime = intent.getExtras()!!.getLong("start_page_order_time", System.currentTimeMillis())
        } else {
            startTime = System.currentTimeMillis()
        }
        // The first tick runs at once; after that, updateTimerThread reschedules itself.
        customHandler.postDelayed(updateTimerThread, 0)

        // ACTION_DIAL only opens the dialer with the number filled in; the driver still has to
        // place the call.
        mphone.setOnClickListener {
            val number = mphone.text.toString()
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
            startActivity(callIntent)
        }
        mphone.setPaintFlags(mphone.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)

        // Arrival is allowed only with a fix. When the client marker has a real position, the
        // straight-line distance in meters is compared with the tariff limit. For example, with a
        // limit of 300, a distance of 450 shows the too-far dialog and 200 sends the request.
        mplace.setOnClickListener {
            if (myLastLocation != null) {
                if (userMarker !=null && userMarker!!.position.latitude!= -1.0 && userMarker!!.position.longitude!=-1.0) {
                    val latlng = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
                    val clientLatLng = LatLng(userMarker!!.position.latitude, userMarker!!.position.longitude)
                    if (SphericalUtil.computeDistanceBetween(latlng, clientLatLng) > tariffPrefs.getInt("onplaceable_distance_limit", Constants.ON_PLACEABLE_DISTANCE_LIMIT)) {
                        Helper.showDialog(mContext, getString(R.string.you_re_too_far))
                    } else {
                        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.blinking_1sec_anim)
                        mplace.startAnimation(animation)
                        InPlaceAsyncT().execute()
                    }
                } else {
                    // With no client marker, or a client position of -1, the request is sent
                    // without the distance check.
                    val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.blinking_1sec_anim)
                    mplace.startAnimation(animation)
                    InPlaceAsyncT().execute()
                }
            } else {
                // With no fix yet, the GPS check runs again and a toast asks the driver to wait.
                HF.checkGPSEnabled(mContext)
                Helper.showToast(mContext, R.string.your_location_not_detected_yet)
            }
        }

        callOperator.setOnClickListener {
            // Gathers up to three operator numbers from string resources, skipping empty ones. If
            // none remain, the tap does nothing.
            val numbers = ArrayList<String>()
            if (getString(R.string.operator1).isNotEmpty()) numbers.add(getString(R.string.operator1))
            if (getString(R.string.operator2).isNotEmpty()) numbers.add(getString(R.string.operator2))
            if (getString(R.string.operator3).isNotEmpty()) numbers.add(getString(R.string.operator3))

            if (numbers.isNotEmpty()) {
                val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(mContext)
                builder.setTitle("Позвонить оператору")

                // which is the index of the tapped entry, and it matches the order in the numbers
                // list.
                builder.setItems(numbers.toTypedArray()) { _, which ->
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + numbers[which])
                    startActivity(intent)
                }

                builder.setNegativeButton("Отменить", null)

                val dialog = builder.create()
                dialog.show()
            }
        }

        navigatorToClient.setOnClickListener {
            // Builds a car route URI from the current fix to the pickup, with longitude before
            // latitude in each pair. If no installed app can handle it, the app store listing
            // opens instead. Without a fix the tap does nothing.
            if (myLastLocation != null) {
                val uri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/from/" + myLastLocation!!.longitude+ ","+myLastLocation!!.latitude + "/to/"+longitude+ "," + latitude)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                val list = packageManager.queryIntentActivities(intent, 0)
                if (list.size > 0) {
                    startActivity(intent)
                } else {
                    val storeIntent = Intent(Intent.ACTION_VIEW)
                    storeIntent.data = Uri.parse("market://details?id=ru.dublgis.dgismobile")
                    startActivity(storeIntent)
                }
            }
        }

        // The client chat button is hidden by default and shown again for user types "1" and "2".
        findViewById<FrameLayout>(R.id.message_client).visibility = View.GONE
        if(user_type != null && user_type == "1" || user_type=="2") findViewById<FrameLayout>(R.id.message_client).visibility = View.VISIBLE



        // The map arrives asynchronously. A stored fix delivered by setLocationListener before
        // that is only saved, because onLocationChanged draws only when mMap is set.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment
        mapFragment.getMapAsync(this)
        setLocationListener()

        showMakeCallToast()
        showMakeCallToast()
    }

    /**
     * Shows a centered toast on a red background. When toast.view is null, the !! throws, the
     * catch skips the styling, and the plain toast is still shown.
     */
    private fun showMakeCallToast() {
        val toast = Toast.makeText(mContext, R.string.call_clients, Toast.LENGTH_SHORT)
        try {
            toast.view!!.setBackgroundResource(R.drawable.btn_bg_red)
            val text = toast.view!!.findViewById<TextView>(android.R.id.message)
            if (text != null) {
                text.gravity = Gravity.CENTER
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        toast.show()
    }

    /**
     * Looks up the selected city by its 1-based number in cityPrefs, so "2" selects
     * citiesLocations[1], and falls back to the first entry. Its only effect is to move the car
     * marker to the latest fix and turn it to the fix's bearing, and only when the marker, the map
     * and a fix all exist.
     */
    private fun setCenter() {
        if (Constants.citiesLocations.isEmpty()) return
        var latitude = Constants.citiesLocations[0].latitude
        var longitude = Constants.citiesLocations[0].longitude
        val citySelected = cityPrefs.getString("city", "")!!.toInt()
        for (i in Constants.CITIES.indices) {
            if (citySelected == i + 1) {
                latitude = Constants.citiesLocations[i].latitude
                longitude = Constants.citiesLocations[i].longitude
            }
        }

        var latLng = LatLng(latitude, longitude)
        if (myLastLocation != null) latLng = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
        if (myLocationMarker != null && this.mMap != null && this.myLastLocation != null) {
            myLocationMarker!!.position = latLng
            myLocationMarker!!.rotation = myLastLocation!!.bearing
        }
    }

    private fun setOrderData() {
        // Missing keys read as "", which leaves the text views empty.
        val telephone = storedOrderPrefs.getString("telephone", "")
        val address = storedOrderPrefs.getString("address", "")
        user_type = storedOrderPrefs.getString("user_type", "")

        longitude = storedOrderPrefs.getString("longitude", "")
        latitude = storedOrderPrefs.getString("latitude", "")

        mphone.text = telephone
        maddress!!.text = address
    }

    /**
     * Queues each fix in polyLineList for the sliding animation. On the first call it creates a
     * flat car marker centered on its anchor (0.5, 0.5); later calls only rotate the marker and
     * leave the movement to staticCarRunnable. It needs mMap to be set when the marker is still
     * null.
     */
    private fun setMarker() {
        if (myLastLocation != null){
            val latLngPosition = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
            polyLineList.add(latLngPosition)
            if (myLocationMarker == null) {
                myLocationMarker = mMap!!.addMarker(
                        MarkerOptions().anchor(0.5f, 0.5f).position(LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude))
                                .rotation(myLastLocation!!.bearing)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                                .title("Я").flat(true))
            } else {

                myLocationMarker!!.rotation = myLastLocation!!.bearing
            }
        }
    }














    /**
     * Main-thread handler that drives the elapsed-time counter.
     */
    private val customHandler = Handler()

    /**
     * Called from onPause. It removes car animation runs still waiting on the handler but does not
     * cancel a slide that has already started.
     */
    fun stopRepeatingTask() {
        if (staticCarRunnable != null)
            handler.removeCallbacks(staticCarRunnable)
    }

    /**
     * Fixes waiting to be animated. Each run of staticCarRunnable takes only the first one and
     * clears the rest.
     */
    var polyLineList: MutableList<LatLng> = ArrayList<LatLng>()
    val handler = Handler()

    /**
     * One animator is shared by every run. Because run returns while it is running, a new slide
     * starts only after the previous one ends.
     */
    var valueAnimator = ValueAnimator.ofFloat(0f, 1f)

    // Slides the car marker towards the first queued position and repeats while positions remain
    var staticCarRunnable: Runnable = object : Runnable {

        // Slides the marker from its current position to the first queued fix over 1000 ms. If the
        // queue is empty, endPosition keeps its previous target.
        override fun run() {
            if (valueAnimator.isRunning)
                return
            startPosition = myLocationMarker!!.position

            if (polyLineList.size > 0) {
                endPosition = polyLineList[0]

                polyLineList.clear()
            }
            valueAnimator.duration = 1000
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.addUpdateListener { it ->
                v = it.animatedFraction
                val startPosition = startPosition ?: return@addUpdateListener
                // Linear blend of the two points. For example, at v = 0.25 with start latitude
                // 42.000 and end latitude 42.004, lat becomes 42.001.
                lng = v * endPosition!!.longitude + (1 - v) * startPosition.longitude
                lat = v * endPosition!!.latitude + (1 - v) * startPosition.latitude
                val newPos = LatLng(lat, lng)
                myLocationMarker!!.position = newPos
            }

            val runnable: Runnable = this
            valueAnimator.start()
            valueAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Chains another run only when fixes arrived during the slide, because run
                    // cleared the queue when it started.
                    if (polyLineList.size > 0)
                        handler.postDelayed(runnable, 0)

                }
            })
        }
    }
    /**
     * Parses the stored coordinates, so "" or "null" throws NumberFormatException; both callers
     * catch it. It creates the client marker once and only moves it afterwards. When a fix exists,
     * it replaces the blue 10 px straight line from the driver to the client.
     */
    private fun setUsersMarker() {
        val clientPosition = LatLng(latitude!!.toDouble(), longitude!!.toDouble())

        if (this.mMap != null) {
            if (latitude != "" && clientPosition.latitude != -1.0 && clientPosition.longitude != -1.0) {
                if (userMarker == null) {

                    userMarker = mMap!!.addMarker(
                            MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_order_to_place))
                                    .rotation(bearing.toFloat())
                                    .position(clientPosition)
                                    .draggable(false)
                                    .flat(false))
                } else {
                    userMarker!!.rotation = bearing.toFloat()
                    userMarker!!.position = clientPosition
                }
            }

            if (this.myLastLocation != null && latitude != "" && clientPosition.latitude != -1.0 && clientPosition.longitude != -1.0) {
                val results = FloatArray(1)
                // Location.distanceBetween writes the distance in meters into results[0].
                Location.distanceBetween(myLastLocation!!.latitude, myLastLocation!!.longitude, clientPosition.latitude, clientPosition.longitude, results)

                val decimalFormat = DecimalFormat("0.00")
                decimalFormat.format(results[0].toDouble() / 1000.0)


                val polylineOptions = PolylineOptions()
                polylineOptions.width(10f)
                polylineOptions.color(Color.BLUE)
                polylineOptions.add(LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude))
                polylineOptions.add(clientPosition)


                if (lineFromMeToClient != null)
                    lineFromMeToClient!!.remove()
                lineFromMeToClient = mMap!!.addPolyline(polylineOptions)

            }
        }
    }









    /**
     * Counts the time since startTime. For example, 125,000 ms gives mins 2 and secs 5, shown as
     * "02:05". Minutes have no cap, so 3,700,000 ms shows "61:40".
     */
    private val updateTimerThread = object : Runnable {

        override fun run() {
            // Once the stored order has ended (customer_id ""), the tick stops and stores no start.
            if (storedOrderPrefs.getString("customer_id", "") == "") return
            val timeInMilliseconds = System.currentTimeMillis() - startTime

            val mins = (timeInMilliseconds / 1000 / 60).toInt()
            val secs = (timeInMilliseconds / 1000 % 60).toInt()

            mtimer!!.text = String.format("%02d", mins) + ":" + String.format("%02d", secs)

            // Reschedules itself every second until onDestroy, a successful arrival or the order's end stops it.
            customHandler.postDelayed(this, HF.second.toLong())

            // Storing startTime on every tick lets a later start of this screen continue the
            // count; a successful arrival removes the key.
            storedOrderPrefs.edit().putLong("start_page_order_time", startTime).apply()
        }

    }


    /**
     * If neither location permission is granted, it returns without registering for updates or
     * using a stored fix. Otherwise it asks for GPS fixes at most every 10 s and only after at
     * least 5 m of movement.
     */
    private fun setLocationListener() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationListener = MyLocationListener()
        //noinspection MissingPermission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5f, locationListener)

        // Reuse the stored location if it is no older than 15 minutes
        if (lastLocationPrefs.contains("lastLocation_time") && lastLocationPrefs.getLong("lastLocation_time", 0) > System.currentTimeMillis() - 900000L) {



            // Rebuilds a Location from the stored fields and feeds it through the listener, as if
            // GPS had delivered it.
            val tmp_location = Location(lastLocationPrefs.getString("last_location_provider", ""))

            // The coordinates are stored as floats, so the rebuilt position carries float
            // precision rather than double.
            tmp_location.latitude = lastLocationPrefs.getFloat("lastLocation_lat", 0.0f).toDouble()
            tmp_location.longitude = lastLocationPrefs.getFloat("lastLocation_lng", 0.0f).toDouble()

            tmp_location.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0.0f)

            tmp_location.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0.0f)
            tmp_location.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0.0f)
            tmp_location.time = lastLocationPrefs.getLong("lastLocation_time", 0)

            locationListener.onLocationChanged(tmp_location)

        }

        val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        // The provider's last known fix replaces the current one only if it is newer, which is
        // judged by its time against a seeded fix or 0. It is only saved, not drawn.
        if (location != null && location.time > (myLastLocation?.time ?: 0)) {
            myLastLocation = location
        }
    }

    private inner class MyLocationListener : LocationListener {

        /**
         * Saves the fix and, once the map exists, updates the car marker, the client marker and
         * line, and then fits the camera around both.
         */
        override fun onLocationChanged(location: Location) {
            myLastLocation = location
            if (mMap != null && myLastLocation != null) {
                val latLng = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
                setMarker()
                // Parsing is skipped for empty or sentinel coordinates, and the try catches any
                // other value that fails to parse.
                if ("" != latitude && "null" != latitude && "-1" != latitude) {
                    try {
                        setUsersMarker()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
                setCenter()
                // The bounds hold the driver and the client if there is one, with 70 px padding.
                // newLatLngBounds throws if the map has not been laid out yet, and the fallback
                // then zooms to level 16 on the client or, with no client marker, on the driver.
                val bounds = LatLngBounds.Builder()
                bounds.include(latLng)
                if (userMarker != null) bounds.include(LatLng(userMarker!!.position.latitude, userMarker!!.position.longitude))
                try {
                    mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 70))
                } catch (ex: Exception) {
                    if (userMarker != null)
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(userMarker!!.position.latitude, userMarker!!.position.longitude), 16f))
                    else
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
                }

            }


        }

        /**
         * Not used; the required interface methods are left empty.
         */
        override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {}

        override fun onProviderEnabled(s: String) {

        }

        override fun onProviderDisabled(s: String) {}
    }

    /**
     * Stops queued car animation runs only; GPS updates and the timer go on until onDestroy or a
     * successful arrival.
     */
    override fun onPause() {
        super.onPause()
        stopRepeatingTask()
    }


    /**
     * Stops the timer and GPS updates for good; onCreate registers them again if the screen is
     * created anew.
     */
    override fun onDestroy() {
        super.onDestroy()
        customHandler.removeCallbacks(updateTimerThread)
        locationManager.removeUpdates(locationListener)

        Log.d("onDestroy", "execute")
    }

    /**
     * Back does nothing, so the driver leaves this screen only through arrival, the order's end or
     * a chat or dialer screen.
     */
    override fun onBackPressed() {}

    /**
     * The receiver is active only while the screen is visible. Exceptions, such as unregistering a
     * receiver that failed to register, are swallowed.
     */
    override fun onStart() {
        super.onStart()
        try {
            registerReceiver(mMessageReceiver, mIntentFilter)
        } catch (e: Exception) {

        }

    }

    override fun onStop() {
        try {
            unregisterReceiver(mMessageReceiver)
        } catch (e: Exception) {

        }

        super.onStop()
    }

    /**
     * Matches only "new_message" broadcasts, and each one refreshes the unread badges.
     */
    private val mIntentFilter = IntentFilter("new_message")
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return

            if (action == "new_message") {
                updateNotification()
            }
        }
    }

    /**
     * Counts Message entries not yet read and ClientMessage entries not read by the driver. The
     * first badge shows their sum and the second only the client chat count; a badge at 0 is
     * hidden. For example, 2 and 3 give a first badge of 5 and a client badge of 3.
     */
    private fun updateNotification() {
        tsUnread = messageBox!!.query().equal(Message_.read, false).build().count().toInt()
        val app = application as MyApp
        val clientMessageBox = app.boxStore.boxFor(ClientMessage::class.java)
        chatUnread = clientMessageBox.query().equal(ClientMessage_.driverRead, false).build().count().toInt()

        val sum = tsUnread + chatUnread

        notificationsCount!!.text = sum.toString()

        if (sum <= 0) {
            notificationsCount!!.visibility = View.GONE
        } else {
            notificationsCount!!.visibility = View.VISIBLE
        }
        notificationsCountClient!!.text = chatUnread.toString()

        if (chatUnread <= 0) {
            notificationsCountClient!!.visibility = View.GONE
        } else {
            notificationsCountClient!!.visibility = View.VISIBLE
        }
    }

    /**
     * Opens the client chat directly; the View parameter is not used.
     */
    fun messageClient(v: View) {
        startActivity(Intent(mContext, ClientChatActivity::class.java))
    }

    /**
     * For user types "1" and "2" it offers two entries labelled with unread counts, where index 0
     * is the client chat and 1 is support. Any other type goes straight to support.
     */
    fun showMessages(v: View) {
        if (user_type != null && user_type=="1" || user_type=="2") {
            val builder = AlertDialog.Builder(mContext)
            builder.setTitle("Открыть чат")
            builder.setNegativeButton("Отмена", null)
            builder.setItems(arrayOf(if(chatUnread>0) "Чат с клиентом ("+chatUnread+")" else "Чат с клиентом", if(tsUnread>0) "Служба поддержки ("+tsUnread+")" else "Служба поддержки")) { di, i ->
                when (i) {
                    0 -> {
                        val intent = Intent(mContext, ClientChatActivity::class.java)
                        startActivity(intent)
                    }
                    1 -> {
                        val intent = Intent(mContext, TSChatActivity::class.java)
                        startActivity(intent)
                    }
                }
            }
            val dialog = builder.create()
            dialog.show()

        }
        else{
            startActivity(Intent(mContext, TSChatActivity::class.java))
        }
    }

    /**
     * Reports arrival at the client. doInBackground posts the order id and returns the reply body,
     * and onPostExecute acts on it on the main thread.
     */
    private inner class InPlaceAsyncT : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        /**
         * Posts {"order":{"order_id": customer_id}} with the auth token header. A 200 reply reads
         * the body and any other code reads the error stream, but 401 and 403 broadcast a session
         * expiry and return "". Exceptions are logged, and whatever was read so far is returned,
         * possibly "".
         */
        override fun doInBackground(vararg params: Void): String {
            val sb = StringBuilder()
            val sharedPreferences = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            val auth_token = sharedPreferences.getString("auth_token", "")
            val idOrder = storedOrderPrefs.getString("customer_id", "")

            try {
                val url = URL(ApiUrl.ORDER_ON_PLACE)

                val conn = url.openConnection() as HttpURLConnection
                conn.doOutput = true
                conn.doInput = true
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-agent", System.getProperty("http.agent"))
                conn.setRequestProperty("Authorization", auth_token)

                val jsonBody = JSONObject()
                jsonBody.put("order_id", idOrder)

                val jsonParam = JSONObject()
                jsonParam.put("order", jsonBody)

                Log.d("LOG", jsonParam.toString())


                //Write
                val os = conn.outputStream
                val writer = BufferedWriter(
                        OutputStreamWriter(os, "UTF-8"))
                writer.write(jsonParam.toString())
                writer.flush()
                writer.close()
                os.close()

                // The connection is already open from writing the body, so this call has no
                // further effect.
                conn.connect()

                //Read
                val rcode = conn.responseCode
                Log.d("rcode", rcode.toString())
                if (rcode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    var line = reader.readLine()
                    while (line != null) {
                        sb.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                } else if (rcode == 401 || rcode == 403) {
                    sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else {
                    val reader = BufferedReader(InputStreamReader(conn.errorStream))
                    var line = reader.readLine()
                    while (line != null) {
                        sb.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                }

                Log.d("Result ", sb.toString())

            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
                Log.d("Kata", "Kata boldu 1")
            } catch (ex: IOException) {
                ex.printStackTrace()
                Log.d("Kata", "Kata boldu 2")

            } catch (ex: JSONException) {
                ex.printStackTrace()
                Log.d("Kata", "Kata boldu 3")

            } catch (ex: Exception) {
                // An error reply without a body has no error stream to read.
                ex.printStackTrace()
            }

            return sb.toString()
        }

        /**
         * Stops here if the activity is finishing, leaving the progress dialog up. Otherwise the
         * dialog is dismissed first, and an empty or non-JSON result, or a failure reply without
         * "data", ends in the error toast.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            if (isFinishing) {
                return
            }
            try {
                dismissProgressDialog()

                val jsonObject = JSONObject(result)
                // On success the status becomes 3, the timer and GPS updates stop, and
                // InPlaceActivity opens, counting its own start.
                if (jsonObject.getBoolean("success")) {
                    startService(Intent(mContext, LocationTrackerOPService::class.java))
                    customHandler.removeCallbacks(updateTimerThread)
                    locationManager.removeUpdates(locationListener)
                    // Status 3 is stored, and the saved timer start is removed so that it is not
                    // reused later.
                    storedOrderPrefs.edit().putInt("order_status", 3).remove("start_page_order_time").apply()
                    val intent = Intent(mContext, InPlaceActivity::class.java)
                    startActivity(intent)
                } else {
                    // On failure it shows the server's message, clears order_status and starts
                    // WelcomeActivity in a new task, clearing the back stack.
                    val text = jsonObject.getString("data")
                    Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
                    storedOrderPrefs.edit().remove("order_status").apply()
                    val intent = Intent(mContext, WelcomeActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                }

            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }

        }
    }

    /**
     * Stores the map and then draws the car marker, which appears only if a fix already exists,
     * and the client marker. The client marker call is wrapped because parsing the stored
     * coordinates can throw.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        HF.dbGisMap(mMap!!, mContext)
        setMarker()
        try {
            setUsersMarker()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
