package kg.onlinetaxi.login;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * Logs in and opens the main screen or the order in progress.
 */
public class ConnectionActivity extends MyAppCompatActivity {
}
