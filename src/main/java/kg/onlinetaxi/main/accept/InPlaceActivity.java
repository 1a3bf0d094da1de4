package kg.onlinetaxi.main.accept;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * The driver waits at the client; the trip starts from here.
 */
public class InPlaceActivity extends MyAppCompatActivity {
}
