package kg.onlinetaxi.main.driver;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * Picks a point B on the map or by typing, and saves it.
 */
public class ChooseAddressMapActivity extends MyAppCompatActivity {
    public static final String TYPE_EXTRA = "type";
}
