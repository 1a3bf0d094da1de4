/*
 * Reuses the support chat screen for the chat with the current client by overriding its three
 * hooks: showMessages, refresh and send, which TSChatActivity calls from onResume and from the
 * send button. It reads and writes ClientMessage rows instead of Message rows, and passes the
 * order id taken from "customer_id" with each server call.
 */
package kg.onlinetaxi.main.driver;

import android.os.Bundle;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.ClientMessage_;
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse;
import kg.onlinetaxi.retrofit.objects.MessageSentResponse;
import kg.onlinetaxi.retrofit.objects.MessagesResponse;
import kg.onlinetaxi.utils.HF;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The chat with the client of the order in progress ("customer_id" in the order's prefs). The
 * client's messages come in through the service as ClientMessage rows; opening the chat marks them
 * read, and the driver's own go out with sendClientMessage.
 */
public class ClientChatActivity extends TSChatActivity {
    private Box<ClientMessage> box;
    private int orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The box is ready before super.onCreate, and app, which refresh and send use, is set by
        // super.onCreate, so both exist by the time onResume calls the overridden methods.
        box = ((kg.onlinetaxi.utils.MyApp) getApplication()).boxStore.boxFor(ClientMessage.class);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.message_client);
        // With no stored id the order id is 0.
        orderId = Integer.parseInt(getSharedPreferences("order_save_preferences", MODE_PRIVATE).getString("customer_id", "0"));
    }

    @Override
    protected void showMessages() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (ClientMessage m : box.query().order(ClientMessage_.createdAt).build().find()) {
            // Messages of type "to_driver" are the client's; any other type is shown as the
            // driver's own.
            rows.add(row("to_driver".equals(m.getMtype()) ? getString(R.string.client) : getString(R.string.you),
                    m.getCreatedAt(), m.getMessage()));
        }
        show(rows);
    }

    /** Marks the client's unread messages read. */
    @Override
    protected void refresh() {
        // Sends one request per unread message and marks a message read locally only after the
        // server confirms, so failed ones are tried again on the next resume.
        for (final ClientMessage m : box.query().equal(ClientMessage_.driverRead, false).build().find()) {
            app.getApiService().updateChatRead(m.getSiteId().intValue(), orderId).enqueue(new Callback<DefaultApiResponse>() {
                @Override
                public void onResponse(Call<DefaultApiResponse> call, Response<DefaultApiResponse> response) {
                    if (response.body() != null && response.body().getSuccess()) {
                        m.setDriverRead(true);
                        box.put(m);
                    }
                }

                @Override
                public void onFailure(Call<DefaultApiResponse> call, Throwable t) {
                }
            });
        }
    }

    @Override
    protected void send(String text) {
        app.getApiService().sendClientMessage(text, orderId).enqueue(new Callback<MessageSentResponse>() {
            @Override
            public void onResponse(Call<MessageSentResponse> call, Response<MessageSentResponse> response) {
                MessagesResponse.Item sent = response.body() == null ? null : response.body().getData();
                if (sent == null) {
                    HF.showToast(mContext, "Сообщение не отправлено");
                    return;
                }
                // The sent message is stored at once with type "to_client", taking the server's
                // time or, without one, the local time.
                box.put(new ClientMessage(0L, sent.getId(), sent.getMessage(), "to_client", true, false,
                        sent.getCreated_at() == null ? new java.util.Date() : sent.getCreated_at()));
                showMessages();
            }

            @Override
            public void onFailure(Call<MessageSentResponse> call, Throwable t) {
                HF.showToast(mContext, "Сообщение не отправлено");
            }
        });
    }
}
