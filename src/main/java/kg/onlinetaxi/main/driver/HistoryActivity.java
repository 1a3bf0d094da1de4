/*
 * Lists the driver's past orders from the server on a two-line list. onCreate calls load, which
 * subclasses override to fetch other data. The subclasses reuse show to fill the same list and the
 * empty-text view, and the up button closes the screen.
 */
package kg.onlinetaxi.main.driver;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's completed orders as the server keeps them, newest first.
 */
public class HistoryActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // load runs once per creation; subclasses replace it with their own fetch and title.
        load();
    }

    /** Fetches the rows and shows them. */
    void load() {
        getSupportActionBar().setTitle(R.string.order_history);
        ((MyApp) getApplication()).getApiService().getOrderHistory().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing body or a false success flag shows nothing; only a network failure
                // gets a toast.
                if (response.body() == null || !response.body().get("success").getAsBoolean()) return;
                List<Map<String, String>> rows = new ArrayList<>();
                for (JsonElement element : response.body().getAsJsonArray("data")) {
                    JsonObject order = element.getAsJsonObject();
                    Map<String, String> row = new HashMap<>();
                    row.put("title", "№" + order.get("order_id").getAsString() + "  " + order.get("address").getAsString());
                    // The second line joins the price, the distance rounded to two places and the
                    // creation time. A time like "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM"
                    // because the T turns into a space and only the first 16 characters stay.
                    row.put("text", order.get("price").getAsInt() + " " + getString(R.string.s) + ", "
                            + HF.round(order.get("distance").getAsDouble(), 2) + " " + getString(R.string.km) + ", "
                            + order.get("created_at").getAsString().replace('T', ' ').substring(0, 16));
                    // Each row goes to the front, so the server's order is reversed.
                    rows.add(0, row);
                }
                show(rows);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                HF.showToast(mContext, "Пожалуйста, проверьте интернет-соединение.");
            }
        });
    }

    /** Two lines a row: "title" and "text". */
    void show(List<Map<String, String>> rows) {
        ListView list = findViewById(R.id.history_list);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // The empty text shows only when there are no rows, and hides again when a later call
        // brings some.
        findViewById(R.id.empty_text).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
