/*
 * Runs a chain of permission prompts at launch, then waits for the Next button. An explanatory
 * dialog comes first, and pressing OK requests location permission. Once it is granted,
 * checkPermissionStorage passes straight on to the overlay check, which sends the user to system
 * settings. A refusal at any step, or an empty permission result, calls finishAffinity, which
 * closes every activity in the task. Next stores the city index in preferences and starts
 * DetectGPSLocationCheckTokenActivity when online; offline, it only shows a message.
 */
package kg.onlinetaxi.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import kg.onlinetaxi.R;
import kg.onlinetaxi.utils.HF;

public class WelcomeActivity extends FragmentActivity {
    private Button btn_next;
    /**
     * Distinct request codes let onRequestPermissionsResult and onActivityResult tell the answers
     * apart.
     */
    private static final int REQUEST_STORAGE = 12345;
    private static final int REQUEST_LOCATION = 12346;
    private static final int REQUEST_PHONE = 12347;
    public static final int FLOATING_WINDOW_REQUEST_CODE = 12348;


    /**
     * Saved as a string under "city" in "city_prefs". The shown code never changes it from 1.
     */
    private int cityIndex = 1;

    /**
     * Labels for the spinner adapter; the spinner's layout is hidden in onCreate, so none of them
     * can be picked.
     */
    private String[] titles = {
            "Alex Тест Сервер Такси"
            , "Пример Один"
            , "Пример Два"
            , "Пример Три"
            , "Пример Четыре"
            , "Пример Пять"
            , "http://192.168.43.169:3000/ Такси"
    };

    private String[] servers = {
            "http://203.0.113.1/"
            , "http://203.0.113.2/"
            , "http://203.0.113.3/"
            , "http://203.0.113.4/"
            , "http://203.0.113.5/"
            , "http://203.0.113.6/"
            , "http://192.168.43.169:3000/"
    };
    private Context mContext = this;
    /**
     * Set true only when OK is pressed, so the dismiss listener can tell a permission request from
     * a plain dismissal.
     */
    boolean requested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        btn_next = findViewById(R.id.next_button);
        checkPermissionLocation();
        HF.checkGPSEnabled(this);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        LinearLayout spinnerLayout = findViewById(R.id.spinnerLayout);
        final Spinner citySpinner = findViewById(R.id.spinner);
        // Hiding the layout leaves cityIndex as the only city value that Next can save.
        spinnerLayout.setVisibility(View.GONE);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                btn_next.startAnimation(animation);

                // apply writes to disk in the background but updates the in-memory preferences at
                // once. The next activity therefore sees the city value even though its write may
                // not have finished.
                SharedPreferences pref = getSharedPreferences("city_prefs", Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = pref.edit();
                editor.putString("city", Integer.toString(cityIndex));
                editor.apply();
                if (HF.isOnline(mContext)) {
                    Intent intent = new Intent(mContext, DetectGPSLocationCheckTokenActivity.class);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("Пожалуйста, проверьте интернет-соединение.");
                    builder.setPositiveButton("Ok", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    private void checkPermissionLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requested = false;
            // If permission is already granted, the dialog is skipped and the chain moves on to
            // the next check.
            new AlertDialog.Builder(this)
                    .setTitle("Разрешение местоположения")
                    .setMessage("Разрешение на определение местоположения (также в фоновом режиме) необходимо " +
                            "для отправки вам близко расположенных вам заказов и для отображения клиенту вашего местоположения при принятии вами заказа.")
                    .setPositiveButton("ОК", (dialog, which) -> {
                        requested = true;
                        ActivityCompat.requestPermissions(WelcomeActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_LOCATION);
                    })
                    .show()
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // dismissed without asking and still not granted: leave the app
                            if (!requested) {
                                if (ActivityCompat.checkSelfPermission(WelcomeActivity.this,
                                        Manifest.permission.ACCESS_FINE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    finishAffinity();
                                }
                            }
                        }
                    });
        } else {
            checkPermissionStorage();
        }
    }

    private void checkPermissionStorage() {
        checkPermissionFloatingWindow();
    }

    private void checkPermissionFloatingWindow() {
        // canDrawOverlays exists only from API 23. Below that, the check is skipped and the chain
        // ends here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Внимание!")
                    .setMessage("ЧТОБЫ ВИДЕТЬ ЗАКАЗЫ ПОВЕРХ ОКОН" +
                            " необходимо разрешение на показ плавающих(pop-up) окон." +
                            " Перейдите в настройки и разрешите.")
                    .setCancelable(false)
                    .setPositiveButton("Настройки", (dialog, which) -> {
                        dialog.dismiss();
                        // Opens the overlay settings page for the package named in the URI. The
                        // user's choice comes back through onActivityResult with
                        // FLOATING_WINDOW_REQUEST_CODE.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:kg.onlinetaxi.alfakyzylkyia")),
                                FLOATING_WINDOW_REQUEST_CODE);
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE: {
                // An empty grantResults means the request was interrupted. It counts as a denial
                // here and closes the app.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionFloatingWindow();
                } else {
                    finishAffinity();
                }
                return;
            }
            case REQUEST_LOCATION: {
                // Once location is granted, the chain moves on to the overlay check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionStorage();
                } else {
                    finishAffinity();
                }
                return;
            }
            case REQUEST_PHONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionFloatingWindow();
                } else {
                    finishAffinity();
                }
                return;
            }
        }
    }

    /**
     * The overlay setting was opened with startActivityForResult, so its answer comes here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from settings without overlay permission, the app closes. If it was granted,
        // nothing happens, and the screen stays for the Next button.
        if (requestCode == FLOATING_WINDOW_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this)) {
            finishAffinity();
        }
    }
}
