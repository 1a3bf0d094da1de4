package kg.onlinetaxi.main.driver;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * The driver's balance history.
 */
public class BalanceHistoryActivity extends MyAppCompatActivity {
}
