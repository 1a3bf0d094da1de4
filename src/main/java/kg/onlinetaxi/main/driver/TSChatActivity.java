/*
 * Runs the support chat and serves as the base of the client chat, which overrides showMessages,
 * refresh and send. Each resume first shows what is stored; refresh then fetches the server's
 * messages, stores those not yet kept, marks unread ones read and shows the list again. The send
 * button trims the input, ignores empty text and clears the field before send goes out. A sent
 * message is stored and shown only after the server returns it.
 */
package kg.onlinetaxi.main.driver;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import io.objectbox.Box;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.Message_;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse;
import kg.onlinetaxi.retrofit.objects.MessageSentResponse;
import kg.onlinetaxi.retrofit.objects.MessagesResponse;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The chat with the support service: the server's messages are kept as Message rows (one per
 * siteId), the support's unread ones are marked read on the server and here, and the driver's own
 * are sent with sendMessage.
 */
public class TSChatActivity extends MyAppCompatActivity {
    /**
     * Formats times as day.month hours:minutes, without a year.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("dd.MM HH:mm", Locale.US);
    /**
     * Set in onCreate and used by subclasses for their own server calls.
     */
    protected MyApp app;
    private Box<Message> box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.support_chat);
        app = (MyApp) getApplication();
        box = app.boxStore.boxFor(Message.class);
        findViewById(R.id.send_button).setOnClickListener(v -> {
            EditText input = findViewById(R.id.message_input);
            String text = input.getText().toString().trim();
            if (text.isEmpty()) return;
            // The field is cleared as the text goes out, before the server answers.
            input.setText("");
            send(text);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored messages show at once; refresh updates them when the server answers.
        showMessages();
        refresh();
    }

    /** Shows the rows, oldest first: who wrote, when, and the text. */
    protected void show(List<Map<String, String>> rows) {
        ((ListView) findViewById(R.id.chat_list)).setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"who", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    protected Map<String, String> row(String who, Date date, String text) {
        Map<String, String> row = new HashMap<>();
        // A row's first line is the author, followed by ", " and the time when the message has
        // one.
        row.put("who", who + (date == null ? "" : ", " + time.format(date)));
        row.put("text", text);
        return row;
    }

    protected void showMessages() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Message m : box.query().order(Message_.createdAt).build().find()) {
            // Messages from the admin are labelled with the support chat title, the rest as the
            // driver's.
            rows.add(row(m.fromAdmin ? getString(R.string.support_chat) : getString(R.string.you), m.createdAt, m.message));
        }
        show(rows);
    }

    /**
     * Fetches all support messages; a network failure shows a toast, and an empty answer changes
     * nothing.
     */
    protected void refresh() {
        app.getApiService().getMessages().enqueue(new Callback<MessagesResponse>() {
            @Override
            public void onResponse(Call<MessagesResponse> call, Response<MessagesResponse> response) {
                if (response.body() == null || response.body().getData() == null) return;
                for (MessagesResponse.Item item : response.body().getData()) {
                    // A message is looked up by its server id, so one already stored is not stored
                    // again and keeps its local read state.
                    Message stored = box.query().equal(Message_.siteId, item.getId()).build().findFirst();
                    if (stored == null) {
                        stored = new Message(item.getId(), item.getMessage(), item.getFrom_admin(),
                                item.getCreated_at() == null ? new Date() : item.getCreated_at(), item.getRead());
                        box.put(stored);
                    }
                    // Every stored message still unread, new or old, gets its own read request.
                    if (!stored.read) markRead(stored);
                }
                showMessages();
            }

            @Override
            public void onFailure(Call<MessagesResponse> call, Throwable t) {
                HF.showToast(mContext, "Пожалуйста, проверьте интернет-соединение.");
            }
        });
    }

    private void markRead(final Message message) {
        // The local flag changes only after the server confirms, so a failed request is repeated
        // on the next refresh.
        app.getApiService().setRead((int) message.siteId).enqueue(new Callback<DefaultApiResponse>() {
            @Override
            public void onResponse(Call<DefaultApiResponse> call, Response<DefaultApiResponse> response) {
                if (response.body() != null && response.body().getSuccess()) {
                    message.read = true;
                    box.put(message);
                }
            }

            @Override
            public void onFailure(Call<DefaultApiResponse> call, Throwable t) {
            }
        });
    }

    protected void send(String text) {
        app.getApiService().sendMessage(text).enqueue(new Callback<MessageSentResponse>() {
            @Override
            public void onResponse(Call<MessageSentResponse> call, Response<MessageSentResponse> response) {
                MessagesResponse.Item sent = response.body() == null ? null : response.body().getData();
                // An answer without the sent message is ignored without notice.
                if (sent == null) return;
                // The driver's own message is stored as not from the admin and already read, so
                // refresh never asks to mark it.
                box.put(new Message(sent.getId(), sent.getMessage(), false,
                        sent.getCreated_at() == null ? new Date() : sent.getCreated_at(), true));
                showMessages();
            }

            @Override
            public void onFailure(Call<MessageSentResponse> call, Throwable t) {
                HF.showToast(mContext, "Сообщение не отправлено");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
