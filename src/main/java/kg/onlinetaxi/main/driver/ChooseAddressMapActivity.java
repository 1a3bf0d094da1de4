/*
 * Lets the driver pick a destination point either by typing an address or by centring the map on
 * it. Both ways send a request to the server and handle the answer in Found, which refills the
 * shared found list and the list view from the same items. A map lookup saves the first match at
 * once; a typed one waits for a tap on the list. save stores the address locally and as the
 * point-B filter, then returns RESULT_OK.
 */
package kg.onlinetaxi.main.driver;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.db.MyAddresses;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.retrofit.objects.Backend2GisResponse;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Picks the driver's point B: typed (findAddressTyping lists the matches) or the centre of the
 * map (findAddressOnMap names it). The point is saved as MyAddresses and as the point-B filter,
 * and the screen returns RESULT_OK. TYPE_EXTRA says what is picked ("new": a new point).
 */
public class ChooseAddressMapActivity extends MyAppCompatActivity {
    public static final String TYPE_EXTRA = "type";
    /**
     * Null until the map is ready; the map-point button does nothing before then.
     */
    private GoogleMap map;
    /**
     * Holds the last answer's addresses in the list view's order, so a tapped position indexes it
     * directly.
     */
    private final List<MyAddresses> found = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_address_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.set_point_b);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view)).getMapAsync(googleMap -> {
            map = googleMap;
            HF.dbGisMap(map, mContext);
            // The camera opens at the driver's last saved location or, without one, at the first
            // city in Constants, at zoom 15.
            LatLng start = lastLocationPrefs.contains("lastLocation_lat")
                    ? new LatLng(lastLocationPrefs.getFloat("lastLocation_lat", 0), lastLocationPrefs.getFloat("lastLocation_lng", 0))
                    : Constants.citiesLocations[0];
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
        });
        findViewById(R.id.find_button).setOnClickListener(v -> {
            JsonObject query = new JsonObject();
            query.addProperty("query", ((EditText) findViewById(R.id.address_input)).getText().toString().trim());
            ((MyApp) getApplication()).getApiService().findAddressTyping(query).enqueue(new Found(false));
        });
        findViewById(R.id.this_point_button).setOnClickListener(v -> {
            if (map == null) return;
            JsonObject point = new JsonObject();
            // The camera target, the centre of the map, is the point looked up.
            point.addProperty("latitude", map.getCameraPosition().target.latitude);
            point.addProperty("longitude", map.getCameraPosition().target.longitude);
            ((MyApp) getApplication()).getApiService().findAddressOnMap(point).enqueue(new Found(true));
        });
        ((ListView) findViewById(R.id.found_list)).setOnItemClickListener((parent, view, position, id) -> save(found.get(position)));
    }

    /** The server's answer: data is a JSON array of {title, lat, lon}. */
    private class Found implements Callback<Backend2GisResponse> {
        /**
         * True for the map lookup: the first address found is saved without waiting for a tap.
         */
        private final boolean takeFirst;

        Found(boolean takeFirst) {
            this.takeFirst = takeFirst;
        }

        @Override
        public void onResponse(Call<Backend2GisResponse> call, Response<Backend2GisResponse> response) {
            Backend2GisResponse body = response.body();
            // Each answer replaces the previous matches, so found and the list view always show
            // the same items.
            found.clear();
            List<String> titles = new ArrayList<>();
            try {
                // A missing body or missing data parses as an empty array and ends in the
                // not-found toast.
                JSONArray items = new JSONArray(body == null || body.getData() == null ? "[]" : body.getData());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    found.add(new MyAddresses(null, item.getString("title"), item.getDouble("lat"), item.getDouble("lon")));
                    titles.add(item.getString("title"));
                }
            } catch (JSONException e) {
                // A malformed item stops parsing there; the addresses read before it stay in found
                // and in the list.
                e.printStackTrace();
            }
            if (found.isEmpty()) {
                HF.showToast(mContext, "Адрес не найден");
            } else if (takeFirst) {
                // Saving finishes the screen, so the list set below is not seen in this case.
                save(found.get(0));
            }
            ((ListView) findViewById(R.id.found_list)).setAdapter(
                    new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, titles));
        }

        @Override
        public void onFailure(Call<Backend2GisResponse> call, Throwable t) {
            HF.showToast(mContext, "Пожалуйста, проверьте интернет-соединение.");
        }
    }

    private void save(MyAddresses address) {
        ((MyApp) getApplication()).boxStore.boxFor(MyAddresses.class).put(address);
        // commit writes synchronously, so the filter is stored before the caller gets RESULT_OK;
        // the coordinates are kept as floats.
        getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", MODE_PRIVATE).edit()
                .putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", (float) address.lat)
                .putFloat("FILTER_ORDERS_TO_MY_POINT_LON", (float) address.lon)
                .putString("FILTER_ORDERS_TO_MY_POINT_TITLE", address.title)
                .putBoolean("FILTER_ORDERS_TO_MY_POINT", true)
                .commit();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going up closes the screen without setting a result, so the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
