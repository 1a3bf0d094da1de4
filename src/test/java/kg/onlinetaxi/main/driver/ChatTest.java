/*
 * Robolectric tests that drive the driver's chat screens against a TaxiServer, whose lists the
 * test edits and reads directly, and against the app's ObjectBox store. Each test seeds
 * server-side JSON and, where needed, local records or preferences. It then opens the activity
 * with Robolectric and polls with TestSupport.waitFor until the background sync settles before
 * asserting. The support chat, the per-order client chat and the events list are checked for
 * keeping each message once, marking messages read, sending replies and clearing.
 */
package kg.onlinetaxi.main.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import io.objectbox.Box;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.bg.LocationTrackerOPService;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.Message_;
import kg.onlinetaxi.utils.MyApp;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Rebuilt before every test in setUp, so no server state or logged-in driver carries over from
     * one test to the next.
     */
    private TaxiServer server;
    private TaxiServer.Driver driver;
    private MyApp app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        driver = TestSupport.loggedInDriver(server);
        // The app object owns the boxStore that the tests seed and inspect, which is the same
        // store the activities write to.
        app = (MyApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds one message in the shape the server lists hold: sent by the admin, unread on both
     * flags, with a fixed timestamp. Gson stores a null type as a JSON null.
     */
    private static JsonObject fromServer(int id, String text, String type) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("message", text);
        m.addProperty("from_admin", true);
        m.addProperty("read", false);
        m.addProperty("mtype", type);
        m.addProperty("driver_read", false);
        m.addProperty("created_at", "2026-12-17T08:00:00.000");
        return m;
    }

    /**
     * Sends text the way a user would: it fills the input and then clicks send, so the activity's
     * own send path runs.
     */
    private static void type(android.app.Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void theSupportChatKeepsEachMessageOnceAndMarksThemRead() {
        driver.support.add(fromServer(101, "Здравствуйте!", null));
        driver.support.add(fromServer(102, "Ваш баланс пополнен", null));
        Box<Message> box = app.boxStore.boxFor(Message.class);
        // Message 101 is already stored locally, so after the sync the box must hold it once and
        // add only 102, giving the count of 2 awaited below.
        box.put(new Message(101, "Здравствуйте!", true, new Date(), false));

        TSChatActivity chat = Robolectric.buildActivity(TSChatActivity.class).setup().get();
        TestSupport.waitFor(() -> box.query().equal(Message_.read, false).build().count() == 0 && box.count() == 2);
        assertEquals(1, box.query().equal(Message_.siteId, 101).build().count());
        // Index 1 is message 102, which came only from the server; its read flag shows that the
        // screen reported the read back to the server.
        assertTrue(driver.support.get(1).get("read").getAsBoolean());

        type(chat, "Спасибо");
        // The reply must land as the third server entry and then as the third row of the list.
        TestSupport.waitFor(() -> driver.support.size() == 3);
        assertEquals("Спасибо", driver.support.get(2).get("message").getAsString());
        ListView list = chat.findViewById(R.id.chat_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(list.getAdapter().getItem(2).toString().contains("Спасибо"));
    }

    @Test
    public void aClientMessageGoesWithTheOrderAndTheClientsAreMarkedRead() {
        TaxiServer.Order order = server.newOrder();
        order.status = "accepted";
        order.driverId = driver.id;
        // Linking the order to the driver in both directions makes it the driver's current
        // accepted order.
        driver.currentOrderId = order.id;
        order.chat.add(fromServer(201, "Я у подъезда", "to_driver"));
        // The stored customer_id ties the chat screen to this order.
        TestSupport.prefs("order_save_preferences").edit().putString("customer_id", String.valueOf(order.id)).commit();
        Box<ClientMessage> box = app.boxStore.boxFor(ClientMessage.class);
        // Local copy of server message 201, not yet read by the driver; id 0 lets ObjectBox assign
        // an id on put.
        box.put(new ClientMessage(0L, 201L, "Я у подъезда", "to_driver", false, false, new Date()));

        ClientChatActivity chat = Robolectric.buildActivity(ClientChatActivity.class).setup().get();
        // Opening the screen must set driverRead locally and, checked next, driver_read on the
        // server copy.
        TestSupport.waitFor(() -> box.getAll().get(0).getDriverRead());
        assertTrue(order.chat.get(0).get("driver_read").getAsBoolean());

        type(chat, "Выхожу к вам");
        TestSupport.waitFor(() -> order.chat.size() == 2);
        // A driver's outgoing message is typed to_client, the reverse of the incoming to_driver.
        assertEquals("to_client", order.chat.get(1).get("mtype").getAsString());
        TestSupport.waitFor(() -> box.count() == 2);

        // Starting the tracker service with the clear_order_service action ends the order. A chat
        // opened afterwards must start with an empty list, so the two stored messages do not show
        // up for the next order.
        Robolectric.buildService(LocationTrackerOPService.class, new Intent("clear_order_service")).create().startCommand(0, 1);
        ClientChatActivity nextOrder = Robolectric.buildActivity(ClientChatActivity.class).setup().get();
        assertEquals(0, ((ListView) nextOrder.findViewById(R.id.chat_list)).getAdapter().getCount());
    }

    @Test
    public void readingTheEventsClearsTheBadge() {
        JsonObject event = new JsonObject();
        event.addProperty("id", 301);
        event.addProperty("title", "Акция");
        event.addProperty("text", "Комиссия 5% до пятницы");
        event.addProperty("read", false);
        driver.events.add(event);
        TestSupport.prefs("events").edit().putInt("unread_events_count", 1).commit();

        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        ListView list = events.findViewById(R.id.history_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertTrue(list.getAdapter().getItem(0).toString().contains("Акция"));
        // Opening the events screen resets the unread counter from 1 to 0 and marks the server
        // event read.
        assertEquals(0, TestSupport.prefs("events").getInt("unread_events_count", -1));
        assertTrue(event.get("read").getAsBoolean());
    }
}
