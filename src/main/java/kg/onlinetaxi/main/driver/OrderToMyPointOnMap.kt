/*
 * Shows the driver's position and a chosen destination point on a Google map, each drawn as a
 * marker with a tinted circle sized by the saved order spread radius. The driver position comes
 * first from a cached fix in lastLocationPrefs that is under 30 minutes old, then from
 * "location_update" broadcasts received while the activity is resumed. The point is read again
 * from appPrefs on every draw. Each draw and camera method does nothing until onMapReady has
 * stored the map and a driver location exists, so earlier calls are dropped rather than queued.
 */
package kg.onlinetaxi.main.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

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

import kg.onlinetaxi.R
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

class OrderToMyPointOnMap : MyAppCompatActivity(), OnMapReadyCallback {

	private lateinit var googleMap: GoogleMap

	private var myLastLocation: Location? = null

	/**
	 * Created on the first draw and then moved in place, so repeated broadcasts reuse one marker
	 * instead of stacking new ones.
	 */
	private var pointBMarker: Marker? = null
	private var driverCarMarker: Marker? = null

	private var pointBMarkerCircle: Circle? = null
	private var driverCarMarkerCircle: Circle? = null

	/**
	 * Reset to 16 by moveMapToMyLocation; otherwise it follows the user's zoom each time the
	 * camera stops, but only while a driver location is known.
	 */
	private var CURRENT_ZOOM = 16f

	private lateinit var appPrefs: SharedPreferences

	data class MPAddress(var lat: Double, var lon: Double, var title: String)

	private var mpaddress: MPAddress? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_order_to_my_point_on_map)
		setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
		getSupportActionBar()?.setHomeButtonEnabled(true);
		getSupportActionBar()?.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar()?.setDisplayShowTitleEnabled(false);
		getSupportActionBar()?.setTitle(getString(R.string.point_explanation))

		// Holds the chosen point under FILTER_ORDERS_TO_MY_POINT_LAT and
		// FILTER_ORDERS_TO_MY_POINT_LON, and the circle radius under order_spread_radius.
		appPrefs = getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", Context.MODE_PRIVATE)

		// The map arrives later in onMapReady; until then googleMap is uninitialized and the
		// isInitialized guards turn every draw into a no-op.
		val mapFragment = supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment?
		mapFragment?.getMapAsync(this)

		val show_my_location_image = findViewById<ImageView>(R.id.show_my_location_image)
		show_my_location_image.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				// The blink plays even when the camera cannot move because no location is known
				// yet.
				v?.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.blinking_anim))
				moveMapToMyLocation()
			}
		})

	}

	/**
	 * Replays the cached location onto the newly ready map, because broadcasts received before
	 * this point could not draw anything.
	 */
	override fun onMapReady(googleMap: GoogleMap) {
		this.googleMap = googleMap

		HF.dbGisMap(googleMap, mContext)

		googleMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
			override fun onCameraIdle() {
				if (myLastLocation != null) CURRENT_ZOOM = googleMap.cameraPosition.zoom
			}
		})

		//последнюю локацию отображаем не старше 30 минут
		if (
			(lastLocationPrefs.contains("lastLocation_time"))&&
			(lastLocationPrefs.getLong("lastLocation_time", 0) > (System.currentTimeMillis() - (30 * 60_000)))
		) {
			// Coordinates are stored as floats, so the restored position has float precision, and
			// the cached fix time is not copied into this Location.
			myLastLocation = Location(lastLocationPrefs.getString("last_location_provider", ""))
			myLastLocation!!.latitude = lastLocationPrefs.getFloat("lastLocation_lat", 0.0f).toDouble()
			myLastLocation!!.longitude = lastLocationPrefs.getFloat("lastLocation_lng", 0.0f).toDouble()
			myLastLocation!!.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0.0f)
			myLastLocation!!.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0.0f)
			myLastLocation!!.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0.0f)
			addMyMarkerOnMap()
			addMyMarkerCircleOnMap()

			// Framing both markers needs both to exist, and that can only happen inside this
			// branch, where a location was restored.
			if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
				addPointBMarkerOnMap()
				addPointBMarkerCircleOnMap()

				moveMapToAB()
			}
		}

		// Without a chosen point the camera centers on the driver, which does nothing if the cache
		// was stale. With a point, these calls only move the markers made above, or draw nothing
		// if no location was restored.
		if (!appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
			moveMapToMyLocation()
		} else {
			addPointBMarkerOnMap()
			addPointBMarkerCircleOnMap()
		}

	}


	private val intentFilter = IntentFilter("location_update")
	/**
	 * Rebuilds myLastLocation from each broadcast and moves the markers, but never moves the
	 * camera.
	 */
	private val broadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			val extras = intent.extras
			if (extras != null) {
				// If the provider key is missing, the provider is "dummy" and the coordinates keep
				// the Location defaults of zero, which are then drawn.
				myLastLocation = Location(extras.getString("last_location_provider", "dummy"))
				if (extras.containsKey("last_location_provider")) {
					myLastLocation!!.latitude = extras.getFloat("lastLocation_lat", 0.0f).toDouble()
					myLastLocation!!.longitude = extras.getFloat("lastLocation_lng", 0.0f).toDouble()
					myLastLocation!!.bearing = extras.getFloat("lastLocation_bearing", 0.0f)
					myLastLocation!!.speed = extras.getFloat("lastLocation_speed", 0.0f)
					myLastLocation!!.accuracy = extras.getFloat("lastLocation_accuracy", 0.0f)
					myLastLocation!!.time = extras.getLong("lastLocation_time", 0)
				}

				addMyMarkerOnMap()
				addMyMarkerCircleOnMap()
				// Point B waits for a driver location, so a chosen one not drawn yet is drawn with
				// the first.
				if (pointBMarker == null && appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
					addPointBMarkerOnMap()
					addPointBMarkerCircleOnMap()
				}

			}
		}
	}

	override fun onResume() {
		super.onResume()
		// Registered only while visible, so updates sent while paused are missed and the map
		// catches up on the next broadcast.
		registerReceiver(broadcastReceiver, intentFilter)
	}

	override fun onPause() {
		super.onPause()
		// Any exception, such as one from unregistering a receiver that is not registered, is
		// swallowed.
		try { unregisterReceiver(broadcastReceiver) } catch (exception: Exception) {}
	}

	private fun addMyMarkerOnMap() {
		if (myLastLocation != null) {
			if (this::googleMap.isInitialized) {
				val geoPoint = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
				if (driverCarMarker == null) {
					val markerOptions = MarkerOptions()
						.anchor(0.5f, 0.5f)
						.icon(BitmapDescriptorFactory.fromBitmap(bitmapSizeByScale(R.drawable.ic_online_taxi_car48, 1.3f)))
						.position(geoPoint)
						.rotation(myLastLocation!!.bearing)
						.flat(true)
					driverCarMarker = googleMap.addMarker(markerOptions)
				} else {
					driverCarMarker!!.position = geoPoint
					driverCarMarker!!.rotation = myLastLocation!!.bearing
				}
			}
		}
	}

	private fun addMyMarkerCircleOnMap() {
		if (myLastLocation != null) {

			if (this::googleMap.isInitialized) {

				val geoPoint = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
				if (driverCarMarkerCircle == null) {

					driverCarMarkerCircle = googleMap.addCircle(
						CircleOptions()
							.center(geoPoint)
							.radius(appPrefs.getInt("order_spread_radius", 1500).toDouble())
							.strokeWidth(1f)
							.fillColor(0x6632CD32)
					)
				} else {
					driverCarMarkerCircle!!.center = geoPoint
				}

			}
		}
	}

	private fun addPointBMarkerOnMap() {
		if (myLastLocation != null) {

			if (this::googleMap.isInitialized) {

				// Both coordinates default to 0 when absent; callers test only the latitude key
				// before drawing.
				val latitude = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0f)
				val longitude = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0f)

				val geoPoint = LatLng(latitude.toDouble(), longitude.toDouble())
				if (pointBMarker == null) {
					val markerOptions = MarkerOptions()
						.anchor(0.5f, 0.5f)
						.icon(BitmapDescriptorFactory.fromBitmap(bitmapSizeByScale(R.mipmap.ic_order_to_place, 1.3f)))
						.position(geoPoint)
						.flat(true)
					pointBMarker = googleMap.addMarker(markerOptions)
				} else {
					pointBMarker!!.position = geoPoint
					pointBMarker!!.rotation = myLastLocation!!.bearing
				}
			}
		}
	}

	private fun addPointBMarkerCircleOnMap() {
		if (myLastLocation != null) {

			if (this::googleMap.isInitialized) {

				val latitude = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0f)
				val longitude = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0f)

				val geoPoint = LatLng(latitude.toDouble(), longitude.toDouble())
				if (pointBMarkerCircle == null) {

					pointBMarkerCircle = googleMap.addCircle(
						CircleOptions()
							.center(geoPoint)
							.radius(appPrefs.getInt("order_spread_radius", 1500).toDouble())
							.strokeWidth(1f)
							.fillColor(0x66DB1919)
					)
				} else {
					pointBMarkerCircle!!.center = geoPoint
				}

			}
		}
	}

	private fun moveMapToMyLocation() {
		if (this::googleMap.isInitialized) {
			if (myLastLocation != null) {

				// Resetting the zoom discards any zoom the user chose, so this button always
				// returns to level 16.
				CURRENT_ZOOM = 16f
				googleMap.animateCamera(
					CameraUpdateFactory.newLatLngZoom(
						LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude),
						CURRENT_ZOOM
					)
				)

			}
		}
	}

	private fun moveMapToAB() {
		Log.e(MyApp.LOG_TAG, "${(driverCarMarker != null)} ${(pointBMarker != null)}")
		if (this::googleMap.isInitialized) {
			// Both markers must already be drawn; otherwise the call does nothing and the camera
			// stays where it is.
			if ((driverCarMarker != null)&&(pointBMarker != null)) {
				val builder = LatLngBounds.Builder()
				builder.include(driverCarMarker!!.position);
				builder.include(pointBMarker!!.position);
				val bounds: LatLngBounds = builder.build()
				try {
					//отодвигаем камеру на 20% от краев экрана, чтоб все 2 маркера попали
					val width = resources.displayMetrics.widthPixels
					val height = resources.displayMetrics.heightPixels
					// On a 1080-pixel-wide screen the padding is 216 pixels, and the same
					// width-based padding is also applied to the top and bottom.
					val shift = (width * 0.20).toInt()
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, shift))
				} catch (exception: Exception) {
					// If the bounds update throws, the camera centers on the driver instead.
					moveMapToMyLocation()
				}
			}
		}
	}

	/**
	 * Decodes the resource at its density-scaled pixel size and stretches it by scale without
	 * filtering; at 1.3, a 48-pixel side becomes 62 (48 × 1.3 = 62.4, rounded).
	 */
	fun bitmapSizeByScale( drawable_id:Int, scale:Float ):Bitmap  {
		val bitmap = BitmapFactory.decodeResource( resources, drawable_id )
		return Bitmap.createScaledBitmap(
			bitmap, Math.round(bitmap.width * scale), Math.round(bitmap.height * scale),
			false)
	}


	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// After finishing, the item is still passed to the superclass, and its result is
			// returned.
			android.R.id.home -> finish()
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Ends the activity the same way the toolbar's home button does.
	 */
	fun close(view: View) {
		finish()
	}
}
