/*
 * Follows an order placed through NexiApplication.getRosTaxi() across OrderActivity,
 * CancelOrderActivity, BillActivity, MainActivity's start-up and OrderStatusService. placeOrder
 * signs up a random phone, places an Econom order, records it in the app database and sets id.
 * StandIns.taxi().dispatch then moves the order through statuses 10, 40 and 50 with a driver and a
 * price. open builds OrderActivity for the order and runs MapPage.init on its WebView, and poll
 * advances the main looper by the screen's 10 s poll period before waiting, so each status change
 * shows after one poll. started waits until the app starts a given activity and returns its
 * intent.
 */
package ru.evnotor.nexi.nexitaxi;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RegistrationResponseBody;
import com.allavia.rostaxiclient.RosTaxiOrderStatus;
import com.allavia.rostaxiclient.listeners.RosTaxiAuthorizationListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderMakeListener;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.evnotor.nexi.nexitaxi.activities.BillActivity;
import ru.evnotor.nexi.nexitaxi.activities.CancelOrderActivity;
import ru.evnotor.nexi.nexitaxi.activities.MainActivity;
import ru.evnotor.nexi.nexitaxi.activities.OrderActivity;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.services.OrderStatusService;
import stubs.StandIns;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7-J11: following a placed order against the taxi stand-in, whose dispatch call plays the dispatch desk. */
@RunWith(RobolectricTestRunner.class)
public class LiveOrderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by placeOrder; dispatch, order and feedback lookups all key on it, so every test calls
     * placeOrder first.
     */
    private String id;

    @Before
    public void setUp() {
        StandIns.start();
    }

    /** Signs up and places an Econom order as AuthorizeFragment and OrderParamsActivity do; returns it as the DB holds it. */
    private Order placeOrder() {
        final String[] got = new String[2];
        // Appends a number in 1000000..9999999 derived from System.nanoTime to "7916", and
        // floorMod keeps it non-negative; a remainder of 234 gives 79161000234.
        NexiApplication.getRosTaxi().signUpByPhone("7916" + (1000000 + Math.floorMod(System.nanoTime(), 9000000)), new RosTaxiAuthorizationListener() {
            public void onSmsResponseSuccess() {
            }

            public void onLoginSuccess(String json) {
                got[0] = new Gson().fromJson(json, RegistrationResponseBody.class).getId();
            }

            public void onFailure(int statusCode) {
            }
        });
        // Sign-up is asynchronous, so the profile id is known only once onLoginSuccess has parsed
        // it from the registration JSON.
        StandIns.waitFor(() -> got[0] != null);
        // The active profile is given the new id before any screen runs, and the profile id is
        // also sent as phone1 below.
        NexiApplication.getActiveProfile().setProfileId(app, got[0]);
        RequestParams params = new RequestParams();
        params.add("phone1", got[0]);
        params.add("tariff", "econom-day");
        params.add("category", "1");
        params.add("payment", "0");
        params.add("AddressFromCity", "Москва");
        params.add("AddressFromStreet", "Тверская улица");
        params.add("AddressFromHouse", "1");
        NexiApplication.getRosTaxi().makeOrderByClientId(got[0], params, new RosTaxiOrderMakeListener() {
            public void onOrderMakeResponse(String orderId) {
                got[1] = orderId;
            }

            public void onFailure(int statusCode) {
            }
        });
        StandIns.waitFor(() -> got[1] != null);
        id = got[1];
        // The row is written with status Created, cash payment, the same address and Urgent time,
        // so fetchOrder returns the order as the screens expect a just-placed one.
        dbOpenHelper.addOrUpdateOrder(NexiApplication.getDB(), id, RosTaxiOrderStatus.DKRosTaxiOrderStatusCreated.getValue(),
                System.currentTimeMillis(), Rate.RateType.Econom, false, Order.Payment.Cash.ordinal(), "Москва, Тверская улица, 1",
                55.7575, 37.6135, "", null, 0, 0, 0, 0.0, Order.TimeType.Urgent);
        return dbOpenHelper.fetchOrder(NexiApplication.getDB(), id);
    }

    /** Opens the order's screen and plays the map page: the bridge reports ready, then the page's init URL. */
    private OrderActivity open(Order order) {
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class,
                new Intent(app, OrderActivity.class).putExtra("orderparam", order)).setup().get();
        WebView web = a.findViewById(R.id.webView);
        MapPage.init(web);
        shadowOf(getMainLooper()).idle();
        // A visible WebView shows that the screen accepted the page's ready and init signals.
        assertEquals(View.VISIBLE, web.getVisibility());
        return a;
    }

    /** Lets OrderActivity's 10 s poll run and waits for cond. */
    private void poll(java.util.function.BooleanSupplier cond) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandIns.waitFor(cond);
    }

    private Intent started(Class<?> activity) {
        final Intent[] next = new Intent[1];
        // Each read consumes a started intent, so intents for other activities are passed over
        // until one names the wanted class.
        StandIns.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(activity.getName()));
        return next[0];
    }

    private static String text(android.app.Activity a, int viewId) {
        return ((TextView) a.findViewById(viewId)).getText().toString();
    }

    @Test
    public void driverIsShownThenTheRideAndTheBill() {
        OrderActivity a = open(placeOrder());
        View cancel = a.findViewById(R.id.cancelOrderImageView);
        // After the first poll with no driver assigned, the cancel control is shown and the driver
        // panel stays hidden.
        poll(() -> cancel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.driverRelativeLayout).getVisibility());

        // Status 10 with driver "7" fills the driver panel and stores the driver id in the order
        // row.
        StandIns.taxi().dispatch(id, 10, "7", 0);
        poll(() -> a.findViewById(R.id.driverRelativeLayout).getVisibility() == View.VISIBLE);
        assertEquals("Сергей Иванов", text(a, R.id.driverNameTextView));
        assertEquals("Kia Rio белый", text(a, R.id.carTextView));
        assertEquals("А123ВС", text(a, R.id.carNumberTextView));
        assertEquals("77", text(a, R.id.carRegionTextView));
        assertEquals("7", dbOpenHelper.fetchOrder(NexiApplication.getDB(), id).getDriver());

        StandIns.taxi().dispatch(id, 40, "7", 0);
        // Status 40 shows IN_TRANSIT in the address field and hides the cancel control.
        poll(() -> text(a, R.id.addressTextView).equals(a.getString(R.string.IN_TRANSIT)));
        assertEquals(View.INVISIBLE, cancel.getVisibility());

        // Status 50 with price 650 makes the app start BillActivity, and its intent is built into
        // an activity to read the bill.
        StandIns.taxi().dispatch(id, 50, "7", 650);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, started(BillActivity.class)).setup().get();
        assertEquals(bill.getString(R.string.classLabel) + " эконом", text(bill, R.id.classTextView));
        // The roub string is formatted with a double, so the price 650 is passed as 650d.
        assertEquals(bill.getString(R.string.roub, 650d), text(bill, R.id.priceTextView));
        assertEquals(bill.getString(R.string.CASH), text(bill, R.id.paymentWayTextView));
    }

    @Test
    public void cancelAsksThenCancelsAndSendsTheReason() {
        OrderActivity a = open(placeOrder());
        View cancel = a.findViewById(R.id.cancelOrderImageView);
        poll(() -> cancel.getVisibility() == View.VISIBLE);
        cancel.performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.CANCEL_ORDER_CONFIRMATION), shadowOf(confirm).getMessage().toString());
        // The server keeps status "0" until the confirmation is accepted.
        assertEquals("0", StandIns.taxi().order(id).get("status"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent reasonsScreen = started(CancelOrderActivity.class);
        CancelOrderActivity c = Robolectric.buildActivity(CancelOrderActivity.class, reasonsScreen).setup().get();
        // Accepting the confirmation cancels on the server with status "70" and marks the row
        // Canceled before any reason is chosen.
        assertEquals("70", StandIns.taxi().order(id).get("status"));
        assertEquals(RosTaxiOrderStatus.DKRosTaxiOrderStatusCanceled, dbOpenHelper.fetchOrder(NexiApplication.getDB(), id).getStatus());
        shadowOf(getMainLooper()).idle();
        View send = c.findViewById(R.id.sendButton);
        // Sending stays disabled until a reason is picked.
        assertTrue(!send.isEnabled());
        RecyclerView reasons = c.findViewById(R.id.reasonRecyclerView);
        // The reasons follow the order of Order.CancelOrderReasons, so an ordinal is also the
        // adapter position.
        reasons.findViewHolderForAdapterPosition(Order.CancelOrderReasons.TooLongToWait.ordinal()).itemView.performClick();
        send.performClick();
        StandIns.waitFor(() -> StandIns.taxi().feedback(id) != null);
        assertEquals(c.getString(R.string.too_long_to_wait), StandIns.taxi().feedback(id).get("description"));
        // Once the feedback is sent, the app goes on to MainActivity.
        started(MainActivity.class);

        // "Other" opens the text panel: Back returns to the reasons, a second Back leaves
        CancelOrderActivity other = Robolectric.buildActivity(CancelOrderActivity.class, reasonsScreen).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView grid = other.findViewById(R.id.reasonRecyclerView);
        // OtherReason opens a text panel; the first Back must bring back the grid instead of
        // finishing, and only the second Back finishes the activity.
        grid.findViewHolderForAdapterPosition(Order.CancelOrderReasons.OtherReason.ordinal()).itemView.performClick();
        other.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void appStartWithALiveOrderGoesToItsScreen() {
        placeOrder();
        // With a driver assigned, the order is live, so MainActivity opens OrderActivity for it
        // with status DriverDrivingToClient.
        StandIns.taxi().dispatch(id, 10, "7", 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        Order shown = started(OrderActivity.class).getParcelableExtra("orderparam");
        assertEquals(id, shown.getOrderId());
        assertEquals(RosTaxiOrderStatus.DKRosTaxiOrderStatusDriverDrivingToClient, shown.getStatus());
    }

    @Test
    public void appStartResumesALiveOrderStoredBeforeVersion2() {
        placeOrder();
        StandIns.taxi().dispatch(id, 10, "7", 0);
        // version 2 added time_type to the orders table; rows stored before it hold NULL there
        NexiApplication.getDB().execSQL("UPDATE orders SET time_type = NULL WHERE order_id = ?", new Object[]{id});
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(id, ((Order) started(OrderActivity.class).getParcelableExtra("orderparam")).getOrderId());
    }

    @Test
    public void serviceRunStoresTheStatusAndNotifiesTheBill() {
        Order order = placeOrder();
        // Status 50 with price 720 finishes the order on the server before the service runs.
        StandIns.taxi().dispatch(id, 50, "7", 720);
        // A single UPDATE_ORDERS_STATUSES start makes the service store Finished, mark the order
        // notified and post the bill notification.
        Robolectric.buildService(OrderStatusService.class,
                new Intent(app, OrderStatusService.class).setAction("UPDATE_ORDERS_STATUSES")).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIns.waitFor(() -> shadowOf(nm).getNotification(OrderStatusService.BILL_NOTIFICATION_ID) != null);
        assertEquals(RosTaxiOrderStatus.DKRosTaxiOrderStatusFinished, dbOpenHelper.fetchOrder(NexiApplication.getDB(), id).getStatus());
        assertTrue(dbOpenHelper.fetchNotified(NexiApplication.getDB(), id));
        Notification n = shadowOf(nm).getNotification(OrderStatusService.BILL_NOTIFICATION_ID);
        // ORDER_READY is formatted with the order's deadline and the price as a double.
        assertEquals(app.getString(R.string.ORDER_READY, order.getDeadline(), 720d), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens BillActivity with this order's id under order_id.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BillActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getStringExtra("order_id"));
    }
}
