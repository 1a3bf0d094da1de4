/*
 * Shows the alarmed driver and the phone's own position on a map, with a line between them and the
 * distance in the action bar. onCreate reads the driver's name, board, telephone, coordinates and
 * bearing from the "emergency" preferences, registers GPS updates and requests the map. onMapReady
 * then stores the map, centres it and draws both markers. After that, each GPS update moves the
 * own marker and redraws the line and distance, while the driver's point stays as read in
 * onCreate. GPS updates are removed when the screen is left by back, by the home arrow or on
 * destroy.
 */
package kg.onlinetaxi.main.emergency;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.HF;

public class EmergencyMapActivity extends MyAppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady. The drawing methods dereference it, so they are reached only from
     * onMapReady or from the listener after a null check.
     */
    private GoogleMap mMap;
    /**
     * Replaced rather than moved: each redraw removes the old line and adds a new one.
     */
    private Polyline lineFromMeToDriver;
    /**
     * Both markers are created on the first draw and moved in place afterwards, so each appears at
     * most once.
     */
    private Marker myLocationMarker;
    private Marker driverMarker;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location usersLastLocation = null;
    private Location lastKnownLocation_byGps;
    private TextView name_id, phone_id, board_id;
    /**
     * Read once in onCreate and kept as strings; latitude and longitude are parsed on each draw.
     * bearing defaults to "0", so the rotation parse has a value when the key is missing.
     */
    private String latitude, longitude, bearing, distance, board;
    private ActionBar actionBar;
    private SharedPreferences cityPrefs;
    private Context mContext = this;
    boolean shownOnce = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cityPrefs = getSharedPreferences("city_prefs", MODE_PRIVATE);
        setContentView(R.layout.activity_emergency_map);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        board_id = findViewById(R.id.board_id);
        name_id = findViewById(R.id.name_id);
        phone_id = findViewById(R.id.phone_id);

        SharedPreferences prefs = getSharedPreferences("emergency", MODE_PRIVATE);

        String name = prefs.getString("name", "");
        board = prefs.getString("board", "");
        String telephone = prefs.getString("telephone", "");
        longitude = prefs.getString("longitude", "");
        latitude = prefs.getString("latitude", "");
        bearing = prefs.getString("bearing", "0");

        name_id.setText("Водитель: " + name);
        phone_id.setText("Телефон: " + telephone);
        board_id.setText("Борт: " + board);

        // The dial intent only fills the number into the dialer; no call is placed.
        phone_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telephone, null));
                startActivity(intent);
            }
        });
        phone_id.setPaintFlags(phone_id.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // Without either location permission the method returns here. This happens before updates
        // are registered and before the map is requested, so the map callbacks never run and the
        // title stays unset.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates arrive whenever the position moves 12 m or more, with no minimum time.
        // Registered from the main thread, they are delivered on its looper, the same thread that
        // runs onMapReady.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 12, locationListener);

        // A cached fix lets the title and the first markers appear before any new update arrives.
        lastKnownLocation_byGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnownLocation_byGps != null) {
            usersLastLocation = lastKnownLocation_byGps;
        }

        SupportMapFragment mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        // The map is delivered later to onMapReady; the title below does not wait for it.
        mMapFragment.getMapAsync(this);

        // This first title comes from the cached fix and is replaced by setUsersMarker once the
        // map draws.
        if (usersLastLocation != null && !latitude.equals("")) {
            LatLng driverLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            float[] results = new float[1];

            Location.distanceBetween(usersLastLocation.getLatitude(), usersLastLocation.getLongitude(), driverLatLng.latitude, driverLatLng.longitude, results);

            // distance in kilometres
            DecimalFormat df = new DecimalFormat("0.00");
            distance = df.format(results[0] / 1000.0);
            actionBar.setTitle("Расстояние: " + distance + " км");
        }
    }

    private void setUsersMarker() {
        // With no stored latitude there is no driver point, so no driver marker, line or title is
        // drawn.
        if (latitude.equals("")) {
            return;
        }
        LatLng driverLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        if (!latitude.equals("")) {
            if (driverMarker == null) {
                // The stored bearing turns the driver icon clockwise in degrees; for example, "90"
                // gives a quarter turn.
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_order_to_place)).rotation(Float.parseFloat(bearing)).position(driverLatLng);
                driverMarker = mMap.addMarker(markerOptions);
            } else {
                driverMarker.setRotation(Float.parseFloat(bearing));
                driverMarker.setPosition(driverLatLng);
            }
        }

        // The distance and the line need the own fix too; without one, only the driver marker is
        // placed.
        if (usersLastLocation != null && !latitude.equals("")) {
            float[] results = new float[1];

            Location.distanceBetween(usersLastLocation.getLatitude(), usersLastLocation.getLongitude(), driverLatLng.latitude, driverLatLng.longitude, results);

            DecimalFormat df = new DecimalFormat("0.00");
            String currentDistance = df.format(results[0] / 1000.0);
            actionBar.setTitle("Расстояние: " + currentDistance + " км");

            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.width(10);
            lineOptions.color(Color.BLUE);
            lineOptions.add(new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude()));
            lineOptions.add(driverLatLng);
            // Removing the previous polyline first keeps a single line on the map.
            if (lineFromMeToDriver != null) {
                lineFromMeToDriver.remove();
            }
            lineFromMeToDriver = mMap.addPolyline(lineOptions);
        }
    }

    private void setMarker() {
        if (usersLastLocation == null) {
            return;
        }
        if (myLocationMarker == null) {
            // The own marker is centred on the fix and flat, so its GPS-bearing rotation is
            // measured against the map rather than the screen.
            MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).position(new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude())).rotation(usersLastLocation.getBearing()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car)).title("Я").flat(true);
            myLocationMarker = mMap.addMarker(markerOptions);
        } else {
            myLocationMarker.setPosition(new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude()));
            myLocationMarker.setRotation(usersLastLocation.getBearing());

        }
    }

    private void setCenter(  ) {
        if (Constants.citiesLocations.length == 0) {
            return;
        }
        // The first city's coordinates are the fallback when the stored id matches no entry.
        double latitude = Constants.citiesLocations[0].latitude;
        double longitude = Constants.citiesLocations[0].longitude;
        int cityId = Integer.parseInt(cityPrefs.getString("city", ""));
        // city ids are 1-based
        for (int i = 0; i < Constants.CITIES.length; i++) {
            // Example: a stored city "3" matches i = 2 and takes citiesLocations[2].
            if (cityId == i + 1) {
                latitude = Constants.citiesLocations[i].latitude;
                longitude = Constants.citiesLocations[i].longitude;
            }
        }

        LatLng center = new LatLng(latitude, longitude);

        // A known own position takes priority over the city centre.
        if (usersLastLocation != null) {
            center = new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude());
        }

        if (mMap != null) {
            // Below zoom 16 the camera jumps to zoom 17. At 16 or closer it glides to the centre
            // and keeps the zoom the user chose.
            if (mMap.getCameraPosition().zoom < 16) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 17));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(center));
            }
        }
    }


    private final class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                usersLastLocation = location;
                // A fix that arrives before the map is ready is only stored, and onMapReady draws
                // it later.
                if (mMap != null) {
                    setMarker();
                    setUsersMarker();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        HF.dbGisMap(mMap, mContext);
        // These calls draw whatever is known now; later GPS updates repeat the marker and line
        // steps.
        setCenter();
        setMarker();
        setUsersMarker();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (ActivityCompat.checkSelfPermission(EmergencyMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.checkSelfPermission(EmergencyMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Removing updates before finishing stops the listener from drawing on this screen's map.
        locationManager.removeUpdates(locationListener);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen ends, the GPS updates end with it.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Without permission onCreate never registered updates, so there is nothing to
                // remove and the screen just closes.
                if (ActivityCompat.checkSelfPermission(EmergencyMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(EmergencyMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return true;
                }
                locationManager.removeUpdates(locationListener);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
