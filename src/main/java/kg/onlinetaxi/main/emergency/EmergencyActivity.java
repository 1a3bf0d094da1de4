/*
 * Sends the driver's alarm to the taxi server: the send button posts the last stored coordinates
 * and the cancel button closes the screen. raiseAlarm reads lastLocationPrefs, shows a progress
 * dialog and enqueues the call. The asynchronous callback dismisses that dialog on every outcome
 * before it shows a toast. The screen closes only when the server answers with success.
 */
package kg.onlinetaxi.main.emergency;

import android.os.Bundle;

import com.google.gson.JsonObject;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's alarm: once confirmed it goes to the server with the last position, and the
 * server passes it on to the other drivers on line.
 */
public class EmergencyActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency);
        findViewById(R.id.cancel_alarm).setOnClickListener(v -> finish());
        findViewById(R.id.send_alarm).setOnClickListener(v -> raiseAlarm());
    }

    private void raiseAlarm() {
        // Without a stored latitude the getFloat defaults below would send 0, 0, so the alarm is
        // refused here instead.
        if (!lastLocationPrefs.contains("lastLocation_lat")) {
            HF.showToast(mContext, R.string.your_location_not_detected_yet);
            return;
        }
        JsonObject alarm = new JsonObject();
        alarm.addProperty("latitude", lastLocationPrefs.getFloat("lastLocation_lat", 0));
        alarm.addProperty("longitude", lastLocationPrefs.getFloat("lastLocation_lng", 0));
        showProgressDialog();
        ((MyApp) getApplication()).getApiService().raiseAlarm(alarm).enqueue(new Callback<DefaultApiResponse>() {
            @Override
            public void onResponse(Call<DefaultApiResponse> call, Response<DefaultApiResponse> response) {
                dismissProgressDialog();
                // Retrofit leaves body() null for non-2xx answers, so an HTTP error takes the
                // failure toast as well.
                if (response.body() != null && response.body().getSuccess()) {
                    HF.showToast(mContext, "Тревога отправлена");
                    finish();
                } else {
                    HF.showToast(mContext, "Тревога не отправлена. Позвоните в офис.");
                }
            }

            @Override
            public void onFailure(Call<DefaultApiResponse> call, Throwable t) {
                dismissProgressDialog();
                // Reached when no answer arrived at all, for example a connection error or an
                // unparsable body; the screen stays open so the driver can retry.
                HF.showToast(mContext, "Тревога не отправлена. Позвоните в офис.");
            }
        });
    }
}
