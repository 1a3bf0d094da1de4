/*
 * Shows the fare breakdown after a trip ends and starts LocationTrackerOPService with a
 * "clear_order_service" action. Distance and waiting charges are recomputed from the stored
 * tariff, while the total, the extra charge, the times and the distance come from intent extras.
 * It queues a voice playback of the total. The buttons either restart at ConnectionActivity in a
 * cleared task or open EmergencyActivity, and back is disabled.
 */
package kg.onlinetaxi.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.LocationTrackerOPService;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.main.emergency.EmergencyActivity;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

public class OrderFinishedActivity extends MyAppCompatActivity {

    /**
     * Per-km price. onCreate replaces it with the preference value or the matching tariff's price.
     */
    private double forKm = Constants.FOR_KM;
    private TextView mTime, mDistance, mMoneyToDistance;
    private TextView mWaiting, mMoneyToWait, mCharge;
    private TextView mTotal;
    private LinearLayout mPaid, mEmergency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = new Intent(mContext, LocationTrackerOPService.class);
        intent.setAction("clear_order_service");
        startService(intent);

        SharedPreferences tariffSP = getSharedPreferences("tariff_prefs", MODE_PRIVATE);
        // Integer division turns seconds into whole minutes, so 150 s becomes 2 and 59 s becomes
        // 0.
        int waitingSeconds = getIntent().getIntExtra("waitingSeconds", 0);
        waitingSeconds /= 60;
        int waitPrice = 0;
        try {
            // If the lookup throws, the wait price stays 0. The result is multiplied by whole
            // minutes below, so a price of 5 for 2 minutes gives 10.
            waitPrice = HF.getWaitPrice(OrderFinishedActivity.this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        waitPrice *= waitingSeconds;
        forKm = tariffSP.getInt("for_km", Constants.FOR_KM);
        int order_tariff_id = getIntent().getIntExtra("order_tariff_id", 0);
        // A tariff id of 0 means no tariff. A matching tariff overrides both the per-km price and
        // the wait charge, which becomes minutes times wait_min_price truncated to int.
        if(order_tariff_id != 0) {
            List<Tariff> tarList = ((MyApp)getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, order_tariff_id).build().find();
            if(tarList.size()>0) {
                forKm = tarList.get(0).per_km_price;
                waitPrice = (int)(waitingSeconds * tarList.get(0).wait_min_price);
            }
        }
        String waitTime = getIntent().getStringExtra("waitTime");
        String fullTime = getIntent().getStringExtra("time");
        float distance_ = getIntent().getFloatExtra("distance", 0);
        String total_price = getIntent().getStringExtra("total_price");
        String doplata_sum = getIntent().getStringExtra("doplata_sum");
        mTime = findViewById(R.id.time_id);
        mDistance = findViewById(R.id.to_distance);
        mMoneyToDistance = findViewById(R.id.money_for_distance);
        mWaiting = findViewById(R.id.time_to_wait);
        mMoneyToWait = findViewById(R.id.money_for_wait);
        mCharge = findViewById(R.id.money_to_region);
        mTotal = findViewById(R.id.total);
        mPaid = findViewById(R.id.paid_id);
        mEmergency = findViewById(R.id.emergency);
        ((MyApp)getApplication()).addIntoPlayList(R.raw.order_finish_thanks);
        ((MyApp)getApplication()).addIntoPlayList(HF.getVoiceResIds(Integer.parseInt(total_price)));
        mTime.setText(fullTime);
        mWaiting.setText(waitTime);
        mDistance.setText(HF.round(distance_, 2) + " км");
        mTotal.setText(total_price + " сом");
        mCharge.setText(doplata_sum + " сом");

        // The distance charge is the distance times the per-km price, rounded to one decimal:
        // 3.456 × 15 = 51.84, shown as 51.8.
        double distance_money = distance_ * forKm;
        distance_money = round(distance_money, 1);
        mMoneyToDistance.setText(Double.toString(distance_money) + " Сом");
        mMoneyToWait.setText(Integer.toString(waitPrice) + " Сом");

        mPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation blinkingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim); // Do Pulse Animation
                mPaid.startAnimation(blinkingAnim);

                Intent intent = new Intent(mContext, ConnectionActivity.class);
                // Clearing the task removes this screen and everything under it, so the driver
                // cannot go back to the finished order.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });

        mEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation blinkingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim); // Do Pulse Animation
                mEmergency.startAnimation(blinkingAnim);
                Intent intent = new Intent(mContext, EmergencyActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Scales by 10^places, rounds half up with Math.round and scales back: round(51.84, 1) gives
     * 518.4, then 518, then 51.8. A negative number of places is rejected.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
