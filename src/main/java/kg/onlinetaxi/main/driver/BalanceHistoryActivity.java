/*
 * Shows the driver's balance history on the history list screen by overriding load. The rows
 * stored from the last successful fetch are shown at once. The server's list then replaces them
 * and is shown again, and a failed request leaves the stored copy on screen.
 */
package kg.onlinetaxi.main.driver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.BalanceHistoryItem;
import kg.onlinetaxi.db.BalanceHistoryItem_;
import kg.onlinetaxi.includes.Helper;
import kg.onlinetaxi.utils.MyApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's balance changes: fetched from the server, kept as BalanceHistoryItem rows (the
 * stored copy shows without a network) and shown newest first.
 */
public class BalanceHistoryActivity extends HistoryActivity {
    private Box<BalanceHistoryItem> box;

    @Override
    void load() {
        getSupportActionBar().setTitle(R.string.balance_history);
        box = ((MyApp) getApplication()).boxStore.boxFor(BalanceHistoryItem.class);
        showStored();
        ((MyApp) getApplication()).getApiService().getBalanceHistory().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing body or a false success flag leaves the stored rows untouched.
                if (response.body() == null || !response.body().get("success").getAsBoolean()) return;
                BalanceHistoryItem.StatusConverter statuses = new BalanceHistoryItem.StatusConverter();
                SimpleDateFormat format = new SimpleDateFormat(Helper.ymdTHmsSString, Locale.US);
                List<BalanceHistoryItem> items = new ArrayList<>();
                for (JsonElement element : response.body().getAsJsonArray("data")) {
                    JsonObject item = element.getAsJsonObject();
                    Date date;
                    try {
                        date = format.parse(item.get("date").getAsString());
                    } catch (ParseException e) {
                        // An unparseable date falls back to the time of parsing, so the row still
                        // sorts, as one of the newest.
                        date = new Date();
                    }
                    items.add(new BalanceHistoryItem(statuses.convertToEntityProperty(item.get("status").getAsInt()),
                            item.get("explain_text").getAsString(), item.get("summ").getAsString(), date,
                            item.get("tariff_id").getAsInt()));
                }
                // The old rows are removed only after every item has been read, so an exception
                // while reading one leaves the stored copy whole.
                box.removeAll();
                box.put(items);
                showStored();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    private void showStored() {
        // Day.month.year hours:minutes, used in the second line of each row.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        List<Map<String, String>> rows = new ArrayList<>();
        // Sorted by date, newest first. A row with status ADD and summ "150" gets the title "+150"
        // followed by the currency string; any other status gets a minus sign instead.
        for (BalanceHistoryItem item : box.query().order(BalanceHistoryItem_.date, QueryBuilder.DESCENDING).build().find()) {
            Map<String, String> row = new HashMap<>();
            row.put("title", (item.status == BalanceHistoryItem.Status.ADD ? "+" : "−") + item.summ + " " + getString(R.string.s));
            // A row without a date shows only its explanation.
            row.put("text", item.explainText + (item.date == null ? "" : ", " + format.format(item.date)));
            rows.add(row);
        }
        show(rows);
    }
}
