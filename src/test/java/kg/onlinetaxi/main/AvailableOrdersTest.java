/*
 * Robolectric tests for the available-orders screen. Each test begins with a logged-in driver,
 * status "12" and a stored last GPS position of 40.25, 72.13. Two orders are then created both on
 * the fake server and as StudentsProvider rows, far before near. The tests cover accepting an
 * order, a refused accept, sorting by distance with the choice remembered, offering for a tapped
 * row, an offer that outlives a list reload, and an order that arrives without a position.
 */
package kg.onlinetaxi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestSupport;
import kg.onlinetaxi.bg.LocationTrackerOPService;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.main.accept.OrderAcceptActivity;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class AvailableOrdersTest {
    private TaxiServer server;
    private TaxiServer.Order near, far;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.loggedInDriver(server);
        TestSupport.prefs("status_prefs").edit().putString("status", "12").commit();
        TestSupport.prefs("my_last_location_prefs").edit().putFloat("lastLocation_lat", 40.25f)
                .putFloat("lastLocation_lng", 72.13f).putString("last_location_provider", "gps").commit();
        // far is inserted first, so in the default ordering it is row 0 and near is row 1.
        far = listed("ул. Далекая 9", 40.30, 72.20, "0", 2);
        near = listed("ул. Ближняя 1", 40.251, 72.131, "1", 2);
    }

    /**
     * The server order and the provider row share the same id. The telephone ("0700" + id) and
     * client id ("c" + id) differ per order, and the numeric columns are stored as strings.
     */
    private TaxiServer.Order listed(String address, double lat, double lon, String userType, int tariffId) {
        TaxiServer.Order order = server.newOrder();
        order.address = address;
        order.lat = lat;
        order.lon = lon;
        order.telephone = "0700" + order.id;
        order.clientId = "c" + order.id;
        order.tariffId = tariffId;
        ContentValues row = new ContentValues();
        row.put(StudentsProvider.ORDER_ID, order.id);
        row.put(StudentsProvider.TELEPHONE, order.telephone);
        row.put(StudentsProvider.ADDRESS, address);
        row.put(StudentsProvider.LATITUDE, String.valueOf(lat));
        row.put(StudentsProvider.LONGITUDE, String.valueOf(lon));
        row.put(StudentsProvider.USER_TYPE, userType);
        row.put(StudentsProvider.CLIENT_ID, order.clientId);
        row.put(StudentsProvider.TARIFF_ID, String.valueOf(tariffId));
        row.put(StudentsProvider.CREATED_AT, order.createdAt);
        row.put(StudentsProvider.ROUTE, "");
        row.put(StudentsProvider.FIXED_PRICE, "");
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(StudentsProvider.CONTENT_URI, row);
        return order;
    }

    private AvailableOrdersActivity open() {
        return Robolectric.buildActivity(AvailableOrdersActivity.class).setup().get();
    }

    /**
     * Each call builds a fresh view straight from the adapter with nothing to recycle, so it
     * always reflects the adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void acceptingAListedOrderStoresItAndOpensTheAcceptedScreen() {
        AvailableOrdersActivity screen = open();
        ListView list = screen.findViewById(R.id.clientList_item);
        assertEquals(2, list.getAdapter().getCount());
        // Taps near (position 1) and confirms the accept dialog.
        list.performItemClick(row(list, 1), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        // After acceptance, order_save_preferences holds near's id as a string, its address and
        // phone, order status 2 and tariff 2. The tariff with siteId 2 is also present in the
        // ObjectBox store.
        SharedPreferences order = TestSupport.prefs("order_save_preferences");
        assertEquals(String.valueOf(near.id), order.getString("customer_id", ""));
        assertEquals("ул. Ближняя 1", order.getString("address", ""));
        assertEquals(near.telephone, order.getString("telephone", ""));
        assertEquals(2, order.getInt("order_status", 0));
        assertEquals(2, order.getInt("order_tariff_id", 0));
        assertNotNull(((MyApp) screen.getApplication()).boxStore.boxFor(Tariff.class).query()
                .equal(Tariff_.siteId, 2).build().findFirst());
        assertEquals(OrderAcceptActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("accepted", near.status);
    }

    @Test
    public void aRefusedAcceptShowsTheServersText() {
        // Marking the order as already accepted on the server makes the accept fail. The server's
        // message appears as a toast and no order is saved.
        near.status = "accepted";
        AvailableOrdersActivity screen = open();
        ListView list = screen.findViewById(R.id.clientList_item);
        list.performItemClick(row(list, 1), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Заказ уже принят другим водителем", ShadowToast.getTextOfLatestToast());
        assertEquals("", TestSupport.prefs("order_save_preferences").getString("customer_id", ""));
    }

    @Test
    public void sortingByDistancePutsTheNearestFirstAndIsCheckedNextTime() {
        AvailableOrdersActivity screen = open();
        ListView list = screen.findViewById(R.id.clientList_item);
        assertEquals("ул. Далекая 9", ((TextView) row(list, 0).findViewById(R.id.address)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.action_orderby);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The sort dialog starts with item 0 checked. Choosing item 1 sorts by distance: near is
        // about 0.001 degrees from the stored position, far about 0.05 and 0.07.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("ул. Ближняя 1", ((TextView) row(list, 0).findViewById(R.id.address)).getText().toString());

        // An even closer order, about 0.0001 degrees away, is added while the screen is open. The
        // list refreshes from the provider and puts it first.
        listed("ул. Соседняя 2", 40.2501, 72.1301, "0", 2);
        TestSupport.waitFor(() -> "ул. Соседняя 2".equals(((TextView) row(list, 0).findViewById(R.id.address)).getText().toString()));

        // A new screen keeps distance sorting, with item 1 checked and the closest order first.
        // Choosing item 0 brings back the order with far first.
        AvailableOrdersActivity reopened = open();
        ListView sorted = reopened.findViewById(R.id.clientList_item);
        assertEquals("ул. Соседняя 2", ((TextView) row(sorted, 0).findViewById(R.id.address)).getText().toString());
        shadowOf(reopened).clickMenuItem(R.id.action_orderby);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("ул. Далекая 9", ((TextView) row(sorted, 0).findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void anOfferIsSentForTheTappedRowAndMarked() {
        // Setting location ordering in the preferences before opening puts near at row 0.
        TestSupport.prefs("kg.onlinetaxi.alfakyzylkyia").edit().putInt("order_type", HF.orders_ORDER_BY_LOCATION).commit();
        AvailableOrdersActivity screen = open();
        ListView list = screen.findViewById(R.id.clientList_item);
        View offered = row(list, 0);
        // The offer control is visible on the row, and tapping it sends an offer for near only.
        // The row then shows "Предложено".
        assertEquals(View.VISIBLE, offered.findViewById(R.id.selection_id).getVisibility());
        offered.findViewById(R.id.selection_id).performClick();
        TestSupport.waitFor(() -> near.offeredBy.size() == 1);
        assertTrue(far.offeredBy.isEmpty());
        TestSupport.waitFor(() -> "Предложено".equals(((TextView) row(list, 0).findViewById(R.id.recommend_text)).getText().toString()));
    }

    @Test
    public void anOfferGoesToItsOrderWhenTheListIsReloadedMeanwhile() {
        AvailableOrdersActivity screen = open();
        ListView list = screen.findViewById(R.id.clientList_item);
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is captured instead of run, so the offer request stays pending until
        // after the list changes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        row(list, 1).findViewById(R.id.selection_id).performClick();
        // Deleting far moves near from position 1 to 0 before the queued offer runs. The offer
        // still reaches near, so the task targets the order, not the row position.
        screen.getContentResolver().delete(ContentUris.withAppendedId(StudentsProvider.CONTENT_URI, far.id), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        queued.forEach(Runnable::run);
        TestSupport.waitFor(() -> near.offeredBy.size() == 1);
    }

    @Test
    public void anOrderWithoutAPositionIsFromTheOperator() throws Exception {
        TaxiServer.Driver driver = server.drivers.values().iterator().next();
        // The driver's server-side status matches the stored "12", and the new server order gets
        // only an address, with no coordinates.
        driver.status = "12";
        server.newOrder().address = "ул. Оператора 3";
        ListView list = open().findViewById(R.id.clientList_item);
        // After the tracker service is created, the list is awaited until it has two rows with the
        // operator's order second. That row's unit label must read "От оператора".
        Robolectric.buildService(LocationTrackerOPService.class).create();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2
                && "ул. Оператора 3".equals(((TextView) row(list, 1).findViewById(R.id.address)).getText().toString()));
        assertEquals("От оператора", ((TextView) row(list, 1).findViewById(R.id.unit)).getText().toString());
    }
}
