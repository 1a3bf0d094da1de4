package kg.onlinetaxi.main.driver;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * The driver's past orders.
 */
public class HistoryActivity extends MyAppCompatActivity {
}
