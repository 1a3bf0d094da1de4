/*
 * Overrides load of the history list screen to fetch the driver's events; show is called only for
 * a successful answer, and nothing happens on failure.
 */
package kg.onlinetaxi.main.driver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kg.onlinetaxi.R;
import kg.onlinetaxi.utils.MyApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's events from the server, newest first. Once they are shown they count as read, so
 * the "unread_events_count" badge in the "events" prefs drops to zero.
 */
public class EventsActivity extends HistoryActivity {

    @Override
    void load() {
        getSupportActionBar().setTitle(R.string.events);
        ((MyApp) getApplication()).getApiService().getEvents().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing body or a false success flag leaves the screen as it was.
                if (response.body() == null || !response.body().get("success").getAsBoolean()) return;
                List<Map<String, String>> rows = new ArrayList<>();
                for (JsonElement element : response.body().getAsJsonArray("data")) {
                    JsonObject event = element.getAsJsonObject();
                    Map<String, String> row = new HashMap<>();
                    row.put("title", event.get("title").getAsString());
                    row.put("text", event.get("text").getAsString());
                    // Each row is put at the front, so the list shows the server's order reversed.
                    rows.add(0, row);
                }
                // The unread counter is reset only after a successful answer has been read in
                // full, just before the rows are shown.
                getSharedPreferences("events", MODE_PRIVATE).edit().putInt("unread_events_count", 0).apply();
                show(rows);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }
}
