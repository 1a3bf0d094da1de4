package kg.onlinetaxi.main.accept;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.main.OrderProcessActivity;
import kg.onlinetaxi.utils.HF;

/**
 * The driver is at the client and waits. The waiting time counts from "start_page_order_time"
 * (kept in the order's prefs once set, so a reopened or recreated screen goes on counting; the
 * accept screen drops its own before it opens this one); "Поехали" starts the trip
 * with that waiting time: order_status 4 and OrderProcessActivity with "waitingSeconds".
 */
public class InPlaceActivity extends MyAppCompatActivity {
    private SharedPreferences storedOrderPrefs;
    private TextView timeText;
    private long startTime;
    private final Handler handler = new Handler();

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            timeText.setText(HF.getHHMMSS(waitingSeconds()));
            handler.postDelayed(this, HF.second);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_place);
        storedOrderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);
        startTime = storedOrderPrefs.getLong("start_page_order_time",
                getIntent().getLongExtra("start_page_order_time", System.currentTimeMillis()));
        storedOrderPrefs.edit().putLong("start_page_order_time", startTime).apply();

        ((TextView) findViewById(R.id.address)).setText(storedOrderPrefs.getString("address", ""));
        final TextView phone = findViewById(R.id.number);
        phone.setText(storedOrderPrefs.getString("telephone", ""));
        phone.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.fromParts("tel", phone.getText().toString(), null))));
        timeText = findViewById(R.id.time);
        findViewById(R.id.start_trip).setOnClickListener(v -> startTrip());
    }

    private int waitingSeconds() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    private void startTrip() {
        storedOrderPrefs.edit().putInt("order_status", 4).remove("start_page_order_time").apply();
        Intent trip = new Intent(mContext, OrderProcessActivity.class);
        trip.putExtra("waitingSeconds", waitingSeconds());
        startActivity(trip);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (storedOrderPrefs.getString("customer_id", "").equals("")) {
            startActivity(new Intent(mContext, ConnectionActivity.class));
            finish();
            return;
        }
        handler.post(timer);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(timer);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // the order goes on: back is off here as on the other order screens
    }
}
