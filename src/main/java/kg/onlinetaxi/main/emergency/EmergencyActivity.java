package kg.onlinetaxi.main.emergency;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * Raises the driver's alarm with the last position.
 */
public class EmergencyActivity extends MyAppCompatActivity {
}
