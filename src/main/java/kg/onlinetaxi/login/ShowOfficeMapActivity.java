/*
 * Shows a map with the user's GPS position, a straight line from that position to the office
 * coordinate in Constants, and the distance between them in kilometres, and lets the user dial the
 * office. onCreate starts GPS updates, takes the last known fix as the first position, then loads
 * the map asynchronously. onMapReady and every new fix run the same steps (camera, line, distance)
 * against the shared usersLastLocation. GPS updates are removed when the user leaves through back,
 * through the home arrow, or in onDestroy.
 */
package kg.onlinetaxi.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.HF;

public class ShowOfficeMapActivity extends MyAppCompatActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady; setLine checks it, and setCameraToMyLocation relies on its own catch
     * for that case.
     */
    private GoogleMap mMap;
    LocationManager locationManager;
    LocationListener locationListener;
    final String gpsLocationProvider = LocationManager.GPS_PROVIDER;
    /**
     * Latest position, read by the camera, line and distance steps. It stays null until a last
     * known fix or the first update arrives, and each step does nothing while it is null.
     */
    Location usersLastLocation = null;
    Location lastKnownLocation_byGps;
    private TextView distanceText;
    private Context mContext = this;
    /**
     * Keeps the drawn segment so the next redraw can remove it before adding its replacement.
     */
    private Polyline lineFromMeToOffice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_office);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        distanceText = findViewById(R.id.text_office_distance);
        distanceText.setVisibility(View.GONE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // Without fine or coarse permission, onCreate returns here. No updates are requested and
        // the map fragment is never asked for its map, so onMapReady does not run.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS updates come at most every 15 seconds and only after a move of at least 7 metres.
        // They are delivered on this thread's looper, so the listener can touch views directly.
        locationManager.requestLocationUpdates(gpsLocationProvider, 15000, 7, locationListener);
        // The cached fix can be null when the device has none yet; the position then waits for the
        // first update.
        lastKnownLocation_byGps = locationManager.getLastKnownLocation(gpsLocationProvider);
        if (lastKnownLocation_byGps != null) {
            usersLastLocation = lastKnownLocation_byGps;
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_view);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        HF.dbGisMap(mMap, mContext);

        // Each step checks for a position itself. Running all three here covers a fix that came
        // before the map existed, which setLine had to skip because mMap was null.
        setCameraToMyLocation();
        setLine();
        setDistanceText();
    }

    private void setCameraToMyLocation() {
        try {
            // Registering replaces any earlier idle listener, so repeated calls from the location
            // listener leave only one. If a fix arrives before onMapReady, mMap is null and the
            // outer catch takes the exception; onMapReady registers the listener later.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (usersLastLocation == null) {
                        return;
                    }
                    LatLng myLatLng = new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude());
                    LatLng officeLatLng = new LatLng(Constants.OFFICE_LAT_LNG.latitude, Constants.OFFICE_LAT_LNG.longitude);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(myLatLng);
                    builder.include(officeLatLng);
                    try {
                        // Frames both points with 70 px of padding. newLatLngBounds with padding
                        // throws if the map has not been laid out yet, and the catch below handles
                        // that case.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 70));
                    } catch (Exception e) {
                        // fall back to zooming on the user's position
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 16));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a 10 px blue segment from the user to the office. The previous segment is removed
     * first, so at most one line is on the map. Without a fix, or before the map is ready, nothing
     * is drawn; onMapReady draws it then.
     */
    private void setLine() {
        if (usersLastLocation != null && mMap != null) {
            LatLng officeLatLng = new LatLng(Constants.OFFICE_LAT_LNG.latitude, Constants.OFFICE_LAT_LNG.longitude);
            PolylineOptions lineOptions = new PolylineOptions().width(10).color(Color.BLUE);
            lineOptions.add(new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude()));
            lineOptions.add(officeLatLng);
            if (lineFromMeToOffice != null) {
                lineFromMeToOffice.remove();
            }
            lineFromMeToOffice = mMap.addPolyline(lineOptions);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Stops GPS delivery before the activity finishes; onDestroy removes the same listener
        // again.
        locationManager.removeUpdates(locationListener);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // With neither permission granted, onCreate never requested updates, so this
                // branch only finishes.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen ends, the GPS updates end with it.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Opens the dialer with the office number filled in, without placing the call, so no call
     * permission is needed. The View parameter lets this method serve as a click handler.
     */
    public void dialOfficeNumber(View view) {
        String args = "tel:" + getString(R.string.phone_num1);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(args));
        startActivity(intent);
    }

    private final class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // Each fix redraws the line, refreshes the distance, and re-registers the camera
            // listener so the next idle event frames the new position.
            if (loc != null) {
                usersLastLocation = loc;
                setLine();
                setDistanceText();
                setCameraToMyLocation();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private void setDistanceText() {
        // onCreate hides the text, and it is shown only once a position exists.
        if (distanceText != null && usersLastLocation != null) {
            distanceText.setVisibility(View.VISIBLE);
            double lat2 = Constants.OFFICE_LAT_LNG.latitude;
            double lng2 = Constants.OFFICE_LAT_LNG.longitude;
            float[] results = new float[1];
            // distanceBetween writes metres into results[0]. For example, 1534.6 m becomes 1.5346
            // km and is shown as "1.53", using the default locale's decimal separator.
            Location.distanceBetween(usersLastLocation.getLatitude(), usersLastLocation.getLongitude(), lat2, lng2, results);
            DecimalFormat df = new DecimalFormat("0.00");
            String resultInKM = df.format(results[0] / 1000.0);
            distanceText.setText(getString(R.string.office_distance_text, resultInKM));
        }
    }
}
