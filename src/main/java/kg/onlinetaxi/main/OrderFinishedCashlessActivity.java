package kg.onlinetaxi.main;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * Trip summary of an order paid without cash.
 */
public class OrderFinishedCashlessActivity extends MyAppCompatActivity {
}
