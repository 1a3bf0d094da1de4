package kg.onlinetaxi.main.driver;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * The driver's events from the server.
 */
public class EventsActivity extends MyAppCompatActivity {
}
