package kg.onlinetaxi.login;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * Waits for a GPS fix, sets the settlement and routes the driver on.
 */
public class DetectGPSLocationCheckTokenActivity extends MyAppCompatActivity {
}
