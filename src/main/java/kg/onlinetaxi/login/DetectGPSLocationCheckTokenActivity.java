/*
 * Waits for one location fix and then routes the driver by the stored login token. onCreate starts
 * GPS updates and also tries the last GPS location, then the one saved in lastLocationPrefs, so a
 * fix can arrive at once or later through the listener; onFix takes only the first and stops
 * updates. With a token, setSettlement downloads the settlements into the local store, finds the
 * one whose polygon holds the fix and tells the server. goOn then opens ConnectionActivity on
 * every outcome, network failures included.
 */
package kg.onlinetaxi.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.db.Settlement;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.retrofit.objects.SetSettlementResponse;
import kg.onlinetaxi.retrofit.objects.SettlementsResponse;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Waits for a GPS fix. A driver with a stored token then gets the settlements, has the one that
 * holds the fix set on the server and goes on through ConnectionActivity; a driver without one goes
 * to the office map (while Constants.SHOW_MAP_INSTEAD_REGISTRATION) or to registration.
 */
public class DetectGPSLocationCheckTokenActivity extends MyAppCompatActivity {
    private LocationManager locationManager;
    /**
     * Set by the first fix; later fixes from the listener or the stored fallbacks are ignored.
     */
    private boolean detected = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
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
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        ((TextView) findViewById(R.id.wait_text)).setText(R.string.detecting_location);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without either location permission nothing is requested, and the wait screen stays open
        // with no way onward from this code.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Zero time and zero distance ask for every GPS update; only the first is used.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            onFix(last);
        } else if (lastLocationPrefs.contains("lastLocation_lat")) {
            // The saved coordinates are floats, so this fallback fix has float precision; it is
            // used only when GPS has no last location.
            Location saved = new Location(lastLocationPrefs.getString("last_location_provider", "dummy"));
            saved.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0));
            saved.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0));
            onFix(saved);
        }
    }

    private void onFix(Location location) {
        if (detected) return;
        detected = true;
        // Updates stop here so the listener does not keep the GPS running while the network calls
        // are pending.
        locationManager.removeUpdates(locationListener);
        String token = getSharedPreferences("auth_prefs", MODE_PRIVATE).getString("auth_token", "");
        if (token.equals("")) {
            startActivity(new Intent(mContext, Constants.SHOW_MAP_INSTEAD_REGISTRATION
                    ? ShowOfficeMapActivity.class : RegistrationPhoneActivity.class));
            finish();
        } else {
            setSettlement(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Stores the server's settlements and sets the one that holds the fix; the driver goes on
     * whatever the server answers.
     */
    private void setSettlement(final LatLng fix) {
        final MyApp app = (MyApp) getApplication();
        app.getApiService().getSettlements().enqueue(new Callback<SettlementsResponse>() {
            @Override
            public void onResponse(Call<SettlementsResponse> call, Response<SettlementsResponse> response) {
                SettlementsResponse body = response.body();
                if (body == null || body.getData() == null) {
                    goOn();
                    return;
                }
                Box<Settlement> box = app.boxStore.boxFor(Settlement.class);
                // The stored settlements are replaced wholesale by the server's list, so the local
                // copy always equals the latest answer.
                box.removeAll();
                Integer found = null;
                for (SettlementsResponse.Item item : body.getData()) {
                    box.put(new Settlement(null, item.getId(), item.getTitle(), item.getPoints()));
                    // The first settlement whose polygon holds the fix wins; later matches are
                    // still stored but not chosen.
                    if (found == null && holds(item.getPoints(), fix)) found = item.getId();
                }
                // A fix outside every settlement skips the server call.
                if (found == null) {
                    goOn();
                    return;
                }
                JsonObject json = new JsonObject();
                json.addProperty("settlement_id", found);
                app.getApiService().setSettlement(json).enqueue(new Callback<SetSettlementResponse>() {
                    @Override
                    public void onResponse(Call<SetSettlementResponse> call, Response<SetSettlementResponse> response) {
                        goOn();
                    }

                    @Override
                    public void onFailure(Call<SetSettlementResponse> call, Throwable t) {
                        goOn();
                    }
                });
            }

            @Override
            public void onFailure(Call<SettlementsResponse> call, Throwable t) {
                goOn();
            }
        });
    }

    /**
     * Parses a JSON array of {lat, lon} objects and tests the fix against the polygon they form,
     * with edges taken as rhumb lines rather than geodesics. Fewer than three points cannot
     * enclose an area and give false, as does any malformed or null input, so a bad polygon only
     * means no match.
     */
    private static boolean holds(String pointsJson, LatLng fix) {
        try {
            JSONArray array = new JSONArray(pointsJson);
            List<LatLng> points = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                points.add(new LatLng(array.getJSONObject(i).getDouble("lat"), array.getJSONObject(i).getDouble("lon")));
            }
            return points.size() > 2 && PolyUtil.containsLocation(fix, points, false);
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    private void goOn() {
        // Guards against opening ConnectionActivity twice once this screen is already closing.
        if (isFinishing()) return;
        startActivity(new Intent(mContext, ConnectionActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // locationManager is set before the permission check in onCreate, so removing updates here
        // also covers the case where none were requested.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
}
