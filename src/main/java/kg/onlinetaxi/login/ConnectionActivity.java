/*
 * Decides where the app goes at start-up or after registration, and keeps the driver's login token
 * in the "auth_prefs" preferences. With both credentials as extras it calls login asynchronously
 * and routes on the answer. Without them it only reads the stored token. Every branch finishes
 * this screen, and openMain clears the task, so back cannot return to the wait screen or the login
 * screens.
 */
package kg.onlinetaxi.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.main.MainActivity;
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse;
import kg.onlinetaxi.utils.MyApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * With "username" and "password" extras it logs in and stores the token the server hands out (in
 * "message"); a refused login shows the server's text and goes back to registration with the
 * username. With a stored token it opens MainActivity, which reopens an order in progress.
 */
public class ConnectionActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        ((TextView) findViewById(R.id.wait_text)).setText(R.string.connecting);
        final String username = getIntent().getStringExtra("username");
        String password = getIntent().getStringExtra("password");
        // Both extras must be present; with only one of them, the stored token decides instead.
        if (username != null && password != null) {
            ((MyApp) getApplication()).getApiService().login(password, username).enqueue(new Callback<DefaultApiResponse>() {
                @Override
                public void onResponse(Call<DefaultApiResponse> call, Response<DefaultApiResponse> response) {
                    DefaultApiResponse body = response.body();
                    // A success flag alone is not enough: a null message would store no usable
                    // token, so it counts as a failed login.
                    if (body != null && body.getSuccess() && body.getMessage() != null) {
                        getSharedPreferences("auth_prefs", MODE_PRIVATE).edit()
                                .putString("auth_token", body.getMessage()).apply();
                        openMain();
                    } else {
                        // The server's error text is shown when it has one, otherwise a fixed
                        // message; the username goes back so registration can start from it.
                        String error = body != null && body.getError() != null ? body.getError() : "Не удалось войти";
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        startActivity(new Intent(mContext, RegistrationPhoneActivity.class).putExtra("username", username));
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<DefaultApiResponse> call, Throwable t) {
                    // A network failure only closes this screen and leaves any stored token as it
                    // was.
                    Toast.makeText(getApplicationContext(), "Пожалуйста, проверьте интернет-соединение.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } else if (getSharedPreferences("auth_prefs", MODE_PRIVATE).getString("auth_token", "").equals("")) {
            // With no token stored, or an empty one, the driver has never logged in here and is
            // sent to WelcomeActivity.
            startActivity(new Intent(mContext, WelcomeActivity.class));
            finish();
        } else {
            openMain();
        }
    }

    private void openMain() {
        Intent main = new Intent(mContext, MainActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }
}
