/*
 * Screens extend this class to share session-expiry handling, the no-network notice and one
 * reusable progress dialog. The session receiver and the MyApp internet listener are attached in
 * onResume and detached in onPause, so only the screen in the foreground reacts. Each registration
 * is matched by exactly one removal. onCreate opens the last-location preferences, which
 * subclasses can read after calling super.onCreate.
 */
package kg.onlinetaxi.includes.model;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import kg.onlinetaxi.R;
import kg.onlinetaxi.login.WelcomeActivity;
import kg.onlinetaxi.utils.MyApp;
import retrofit.InternetConnectionListener;

/**
 * Base of the screens. While a screen is shown it ends the session on "session_expired" (MyApp's
 * client saw a 401/403) or "show_session_expired" (a screen's own request did), and tells the
 * driver when a call found no network.
 */
public class MyAppCompatActivity extends AppCompatActivity implements InternetConnectionListener {
    /**
     * Set when the object is constructed, to the activity itself, so code in subclasses can use it
     * as a Context.
     */
    public Context mContext = this;
    protected SharedPreferences lastLocationPrefs;
    private ProgressDialog progressDialog;

    /**
     * Both broadcast actions arrive here and are handled the same way: clear the stored session,
     * say so, and return to WelcomeActivity.
     */
    private final BroadcastReceiver sessionExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // clear() removes every key in auth_prefs. apply writes to disk in the background, but
            // the in-memory values are cleared at once, so the next screen finds no session.
            getSharedPreferences("auth_prefs", MODE_PRIVATE).edit().clear().apply();
            Toast.makeText(getApplicationContext(), "Сессия завершена. Войдите снова.", Toast.LENGTH_LONG).show();
            Intent welcome = new Intent(getApplicationContext(), WelcomeActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every screen of the old task, so Back
            // cannot return to one that still needed the session.
            welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(welcome);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here so that lastLocationPrefs is non-null for any subclass that calls
        // super.onCreate first.
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("session_expired");
        filter.addAction("show_session_expired");
        // Registered on each resume, to pair with the unregister call in onPause.
        registerReceiver(sessionExpiredReceiver, filter);
        ((MyApp) getApplication()).setInternetConnectionListener(this);
    }

    @Override
    protected void onPause() {
        // Must mirror onResume. unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered, so dropping the register call or adding a second unregister
        // would break pausing.
        unregisterReceiver(sessionExpiredReceiver);
        ((MyApp) getApplication()).removeInternetConnectionListener();
        super.onPause();
    }

    /** Tells the driver, with the alert clip while the "internet_sounds" setting is on. */
    @Override
    public void onInternetUnavailable() {
        // Toasts must be shown on the main thread, so the notice is posted with runOnUiThread.
        // That way the listener can be called from any thread.
        runOnUiThread(() -> {
            Toast.makeText(getApplicationContext(), "Нет подключения к интернету", Toast.LENGTH_LONG).show();
            // internet_sounds defaults to true, so the clip plays unless the setting has been
            // turned off.
            if (getSharedPreferences("kg.onlinetaxi.alfakyzylkyia_app_prefs", MODE_PRIVATE).getBoolean("internet_sounds", true)) {
                ((MyApp) getApplication()).addIntoPlayList(R.raw.sygnal);
            }
        });
    }

    protected void showProgressDialog() {
        // Created once and then reused. Because it cannot be cancelled, only dismissProgressDialog
        // closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Выполняется операция. Подождите...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so it can be called
        // after a request finishes either way.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
