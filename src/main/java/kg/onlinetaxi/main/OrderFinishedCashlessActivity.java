package kg.onlinetaxi.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kg.onlinetaxi.R;

/**
 * The trip summary of an order the client paid (in part) without cash: the summary of
 * OrderFinishedActivity with the sum already paid and what is left to take in cash.
 */
public class OrderFinishedCashlessActivity extends OrderFinishedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double paid = getIntent().getDoubleExtra("cashless_paid_sum", 0);
        int total = Integer.parseInt(getIntent().getStringExtra("total_price"));
        TextView cashless = findViewById(R.id.cashless_paid);
        cashless.setText(getString(R.string.cashless_paid, String.valueOf(round(paid, 2)),
                String.valueOf(round(Math.max(0, total - paid), 2))));
        cashless.setVisibility(View.VISIBLE);
    }
}
