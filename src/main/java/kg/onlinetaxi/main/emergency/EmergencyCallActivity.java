/*
 * Shows an alarm screen that keeps the display on and tells how far the phone's cached GPS fix is
 * from the point stored in the "emergency" preferences. onCreate does all the work in one pass. It
 * reads the fix, reads the stored board number and coordinates, formats the distance, and wires
 * two buttons: one closes the screen and one opens EmergencyMapActivity. MyLocationListener only
 * stores a fix it is handed, and the text on screen is not recomputed from it.
 */
package kg.onlinetaxi.main.emergency;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;

public class EmergencyCallActivity extends MyAppCompatActivity {

    LocationListener locationListener;
    LocationManager locationManager;
    final String gpsLocationProvider = LocationManager.GPS_PROVIDER;
    Location usersLastLocation = null;
    Location lastKnownLocation_byGps;
    TextView taxi_board, taxi_distance;
    /**
     * Holds the formatted kilometre text, such as "1.50" for 1500 m, and stays null when no
     * distance could be computed.
     */
    String distance;
    LinearLayout cancel, help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_call);

        // Keeps the display awake while this window is shown, so the alarm stays visible without
        // touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        cancel = findViewById(R.id.cancel);
        help = findViewById(R.id.help);
        taxi_board = findViewById(R.id.taxi_id);
        taxi_distance = findViewById(R.id.taxi_distance);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // Only the GPS provider is read, and only with a location permission. The result is null
        // without one or when it has no cached fix, and then no distance is shown; the board text
        // and both buttons are set either way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastKnownLocation_byGps = locationManager.getLastKnownLocation(gpsLocationProvider);
        }
        if (lastKnownLocation_byGps != null) {
            usersLastLocation = lastKnownLocation_byGps;
        }

        // The "emergency" preferences are the only source for the alarm. A missing key reads as an
        // empty string, and the board line then shows nothing after the word.
        SharedPreferences prefs = getSharedPreferences("emergency", MODE_PRIVATE);

        String name = prefs.getString("name", "");
        String board = prefs.getString("board", "");
        String telephone = prefs.getString("telephone", "");
        String longitude = prefs.getString("longitude", "");
        String latitude = prefs.getString("latitude", "");

        // Only the latitude is tested for emptiness. An empty one skips the distance line while
        // the board line still appears.
        if (usersLastLocation != null && !latitude.equals("")) {
            LatLng alarmLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            float[] results = new float[1];

            // distanceBetween writes the metres between the fix and the alarm point into
            // results[0].
            Location.distanceBetween(usersLastLocation.getLatitude(), usersLastLocation.getLongitude(), alarmLatLng.latitude, alarmLatLng.longitude, results);

            // distance in kilometres
            DecimalFormat df = new DecimalFormat("0.00");
            // Example: 1500 m gives 1.5, printed as "1.50"; the decimal separator follows the
            // default locale.
            distance = df.format(results[0] / 1000.0);

            taxi_distance.setText("Расстояние " + distance + " км.");
        }

        taxi_board.setText("Борт " + board + " активировал тревогу.");


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes this screen and leaves the preferences unchanged.
                finish();
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The map screen reads the same preferences itself, so the intent carries no
                // extras.
                Intent intent = new Intent(EmergencyCallActivity.this, EmergencyMapActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Keeps the newest non-null fix in usersLastLocation; the three provider callbacks do nothing.
     */
    private final class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                usersLastLocation = location;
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
}
