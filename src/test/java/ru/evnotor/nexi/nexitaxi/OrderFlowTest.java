/*
 * Robolectric tests of OrderParamsActivity and the screens it leads to, run against the taxi
 * service that StandIns serves at StandIns.taxi(). Each test first loads the tariffs through
 * NexiApplication's RosTaxi client and sets a category on the profile's current order, the object
 * every screen reads and writes. It then builds the parameters activity into the opa field.
 * Parameters are chosen by centring them with prepareParams and clicking inside the fragment found
 * by its tag, and route answers come in through MapPage. Outcomes are checked on that order, on
 * what the taxi service recorded for an order or passenger, and in the app's database.
 */
package ru.evnotor.nexi.nexitaxi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RegistrationResponseBody;
import com.allavia.rostaxiclient.RosTaxiTariff;
import com.allavia.rostaxiclient.listeners.RosTaxiAuthorizationListener;
import com.allavia.rostaxiclient.listeners.RosTaxiTariffsListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import ru.evnotor.nexi.nexitaxi.activities.AuthorizeActivity;
import ru.evnotor.nexi.nexitaxi.activities.OrderActivity;
import ru.evnotor.nexi.nexitaxi.activities.OrderParamsActivity;
import ru.evnotor.nexi.nexitaxi.adapters.AddressSearchAdapter;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.utils.RecyclerViewUtil;
import stubs.StandIns;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4-J6: sign in, order parameters and placing an order, on the screens, against the taxi stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class OrderFlowTest {
    /**
     * The application whose saved profile id getProfileId reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; param, nearby and opened() all act on it, so open must run first.
     */
    private OrderParamsActivity opa;

    @Before
    public void setUp() {
        StandIns.start();
    }

    /** Loads the tariffs and picks Comfort as the main screen does, which hands over its pickup (or none); opens the parameters. */
    private void open(Place pickup) {
        loadTariffsAndPickComfort();
        if (pickup != null) {
            order().setFrom(pickup);
        }
        opa = Robolectric.buildActivity(OrderParamsActivity.class).setup().get();
        // Two seconds of looper time let the activity's posted and delayed work finish before the
        // test touches it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void loadTariffsAndPickComfort() {
        AtomicReference<ArrayList<RosTaxiTariff>> got = new AtomicReference<>();
        // getTariffs answers through the listener, which stores the full list on the profile at
        // once and hands the short list back through got.
        NexiApplication.getRosTaxi().getTariffs(new RosTaxiTariffsListener() {
            public void onTariffsResponse(ArrayList<RosTaxiTariff> tariffs, ArrayList<RosTaxiTariff> full) {
                NexiApplication.getActiveProfile().setTariffsFull(full);
                got.set(tariffs);
            }

            // A failure sets nothing, so got stays null.
            public void onFailure(int statusCode) {
            }
        });
        StandIns.waitFor(() -> got.get() != null);
        // getRate(1) on the next line reads the tariffs set here, so these two lines must stay in
        // this order.
        NexiApplication.getActiveProfile().setTariffs(got.get());
        order().setCategory(NexiApplication.getActiveProfile().getRate(1));
    }

    private static Order order() {
        // Each call returns whatever order the profile holds as current at that moment, so checks
        // made after placing an order see the app's new current order.
        return NexiApplication.getActiveProfile().getCurrentOrder();
    }

    /** A pickup as the main screen makes it from the map page's address. */
    private static Place tverskaya7() {
        // Fixed address parts; orders sent to the taxi are later checked for "Москва", "Тверская
        // улица" and "7".
        Place p = new Place("Россия, Москва, Тверская улица, 7", 55.7577, 37.6112);
        p.setCity("Москва");
        p.setStreet("Тверская улица");
        p.setHouse("7");
        return p;
    }

    /** Registers the phone as AuthorizeFragment does and signs in with the stand-in's passenger id. */
    static String signUp(String phone) {
        AtomicReference<String> id = new AtomicReference<>();
        // The listener ignores the SMS step and failures; only onLoginSuccess sets id, parsing the
        // response as a RegistrationResponseBody.
        NexiApplication.getRosTaxi().signUpByPhone(phone, new RosTaxiAuthorizationListener() {
            public void onSmsResponseSuccess() {
            }

            public void onLoginSuccess(String json) {
                id.set(new Gson().fromJson(json, RegistrationResponseBody.class).getId());
            }

            public void onFailure(int statusCode) {
            }
        });
        StandIns.waitFor(() -> id.get() != null);
        // Stores the id on the profile, so orders placed afterwards carry this passenger.
        NexiApplication.getActiveProfile().setProfileId(RuntimeEnvironment.getApplication(), id.get());
        return id.get();
    }

    private static JsonElement taxi(String path) throws IOException {
        // "&apikey=k" is appended as it stands, so path must already hold a query started by '?',
        // as both callers' "?id=" paths do.
        try (Reader in = new InputStreamReader(new URL(StandIns.taxi().url() + path + "&apikey=k").openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    /** Waits for OrderParamsActivity to open the order's screen; returns the order it hands over. */
    private Order opened() {
        return opened(opa);
    }

    static Order opened(OrderParamsActivity opa) {
        AtomicReference<Intent> next = new AtomicReference<>();
        // Each poll consumes the next started intent; those not for OrderActivity are dropped, and
        // polling ends at the first one that is.
        StandIns.waitFor(() -> {
            Intent i = shadowOf(opa).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(OrderActivity.class.getName())) {
                next.set(i);
            }
            return next.get() != null;
        });
        // Besides the order, the intent must carry request_code 109.
        assertEquals(109, next.get().getIntExtra("request_code", 0));
        // The order handed over is the Parcelable stored under "orderparam".
        return next.get().getParcelableExtra("orderparam");
    }

    /** Centres the parameter in the row as a tap does; returns its fragment's view. */
    private View param(Order.OrderParam p, String tag) {
        // prepareParams centres p as a tap would; the lookup uses the tag passed in, so it must
        // name the fragment shown for p.
        opa.prepareParams(p);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return opa.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Taps Nearby in the place categories, then the i-th nearby address; returns that address. */
    private Place nearby(Order.OrderParam p, int i) {
        RecyclerView categories = param(p, "PlaceFragment").findViewById(R.id.placesRecyclerView);
        String near = opa.getString(R.string.NEAR);
        // Scrolls to adapter positions 500 to 504 in turn, idling after each, until a view showing
        // the Nearby label is laid out; at most five positions are tried.
        for (int pos = 500; Views.find(categories, near) == null && pos < 505; pos++) {
            categories.scrollToPosition(pos);
            shadowOf(getMainLooper()).idle();
        }
        View row = Views.find(categories, near);
        // Climbs from the label to the item view that is the RecyclerView's direct child, which is
        // what gets clicked.
        while (row.getParent() != categories) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = opa.getSupportFragmentManager().findFragmentByTag("NearByFragment").getView().findViewById(R.id.list);
        // Addresses arrive later, so this waits until the list has more than i items and row i is
        // laid out.
        StandIns.waitFor(() -> list.getAdapter().getItemCount() > i && list.findViewHolderForAdapterPosition(i) != null);
        // The place is read from the adapter before the click, so the caller can compare it with
        // what the order took.
        Place place = ((AddressSearchAdapter<Place>) list.getAdapter()).getItem(i);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        return place;
    }

    @Test
    public void signingInFromTheOrderStoresThePassengerAndReturnsToPlaceIt() throws IOException {
        open(tverskaya7());
        // With no passenger signed in, ordering opens AuthorizeActivity for a result.
        opa.findViewById(R.id.orderButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(opa).getNextStartedActivityForResult();
        assertEquals(AuthorizeActivity.class.getName(), request.intent.getComponent().getClassName());

        Activity auth = Robolectric.buildActivity(AuthorizeActivity.class, request.intent).setup().get();
        EditText phone = auth.findViewById(R.id.enterEditText);
        // a digit typed past the formatted number is kept as typed, country prefix included
        phone.setText("+79165550142");
        phone.append("9");
        assertEquals("+7 916 555 01 429", phone.getText().toString());
        // The number is set again without the extra digit before the next button is checked.
        phone.setText("+79165550142");
        View next = auth.findViewById(R.id.nextButton);
        assertTrue(next.isEnabled());
        next.performClick();
        // Sign-in runs asynchronously; the wait ends once the activity is finishing.
        StandIns.waitFor(auth::isFinishing);

        String id = NexiApplication.getActiveProfile().getProfileId(app);
        // The passenger record the taxi holds for the stored id has the phone without '+'.
        assertEquals("79165550142", taxi("/passager/get?id=" + id).getAsJsonObject().get("phone").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        Intent result = shadowOf(auth).getResultIntent();
        // The result must carry request_code 108.
        assertEquals(108, result.getIntExtra("request_code", 0));
        // Delivering the result to opa's onActivityResult is what leads to the order checked
        // below.
        shadowOf(opa).receiveResult(request.intent, Activity.RESULT_OK, result);

        // Back on the order screen the order it carried, with no destination, is placed for the new passenger.
        Map<String, String> sent = StandIns.taxi().order(opened().getOrderId());
        assertEquals(id, sent.get("passenger"));
        assertEquals("Тверская улица", sent.get("AddressFromStreet"));
    }

    @Test
    public void chosenParametersGoOnTheOrderAndTheRouteGivesThePrice() {
        open(null);
        // From takes the first nearby address and To the third, at index 2.
        Place from = nearby(Order.OrderParam.From, 0);
        Place to = nearby(Order.OrderParam.To, 2);
        assertEquals(from.getAddress(), order().getFrom().getAddress());
        assertEquals(to.getAddress(), order().getTo().getAddress());
        WebView web = opa.findViewById(R.id.webView);
        // Once both points are set, the activity loads a javascript:buildRoute call with the four
        // coordinates, formatted with %f in the English locale: six decimals and a dot separator.
        assertEquals(String.format(Locale.ENGLISH, "javascript:buildRoute(%f, %f, %f, %f); ", from.getLocation().getLatitude(),
                from.getLocation().getLongitude(), to.getLocation().getLatitude(), to.getLocation().getLongitude()), shadowOf(web).getLastLoadedUrl());
        // The page's route answer, 9 km and 25 minutes, is what the price below is built on.
        MapPage.send(web, "routescheme://route?distance=9&time=25");

        param(Order.OrderParam.Time, "TimeFragment").findViewById(R.id.in20MinButton).performClick();
        shadowOf(getMainLooper()).idle();
        // The in-20-minutes button stores deadline "2" on the order.
        assertEquals("2", order().getDeadline());

        // The wheel is dragged until age 2 sits in its centre.
        RecyclerView ages = param(Order.OrderParam.ChildSeat, "ChildSeatFragment").findViewById(R.id.agesRecyclerView);
        View two = Views.find(ages, "2");
        // Scrolls by the distance from the centre of the "2" item to the wheel's centre, so that
        // item lands in the middle.
        ages.smoothScrollBy(two.getLeft() + two.getWidth() / 2 - ages.getWidth() / 2, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Settling on that item sets the order's child chair to 2.
        assertEquals(2, (int) order().getSv_child_chair());
        RecyclerView row = opa.findViewById(R.id.paramsRecyclerView);
        // The expected cell text joins the seat label and the yes-with-age text with a newline.
        String seat = opa.getString(R.string.CHILD_SEAT) + "\n" + opa.getString(R.string.YES) + " (2 " + opa.getString(R.string.YEAR234) + ")";
        assertNotNull("row shows " + seat, Views.find(row, seat));

        param(Order.OrderParam.Comments, "CommentsFragment").findViewById(R.id.buttonEntrance).performClick();
        shadowOf(getMainLooper()).idle();
        // The entrance button puts the entrance string into the order's comment.
        assertEquals(opa.getString(R.string.entrance), order().getComment());

        // Comfort: minimum plus the minutes past its 10 at the city rate, plus 100 for the seat.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Day runs from hour 8 up to, but not including, 21 on the test machine's clock. With
        // time=25 and 10 minutes included, 15 minutes are billed: by day 399 + 15 × 16 + 100 =
        // 739, by night 598 + 15 × 24 + 100 = 1058.
        boolean day = hour >= 8 && hour < 21;
        double price = (day ? 399 : 598) + 15 * (day ? 16 : 24) + 100;
        // Expected title: the total label, '~', the price with two decimals, then the currency
        // word.
        assertEquals(opa.getString(R.string.TOTAL) + " ~" + String.format("%.2f", price) + " " + opa.getString(R.string.ROUB_ONLY),
                ((TextView) opa.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void routeWithNoFullTariffForTheHourShowsTheTariffsTitle() {
        // the taxi's day and night tariffs change at 20 instead of 21
        com.google.gson.JsonObject tariffs = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/stubs/taxi.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("tariffs");
        // In the copy read from the resource, every WorkStart or WorkEnd equal to 21 becomes 20;
        // other hours stay as they are.
        for (Map.Entry<String, JsonElement> t : tariffs.entrySet()) {
            for (String k : new String[]{"WorkStart", "WorkEnd"}) {
                if (t.getValue().getAsJsonObject().get(k).getAsInt() == 21) t.getValue().getAsJsonObject().addProperty(k, 20);
            }
        }
        // Makes the taxi serve the changed tariffs for this test.
        StandIns.taxi().tariffs(tariffs.toString());
        try {
            open(tverskaya7());
            MapPage.send(opa.findViewById(R.id.webView), "routescheme://route?distance=9&time=25");
            // After a route, the title must start with the tariff label rather than the total.
            assertTrue(((TextView) opa.findViewById(R.id.title)).getText().toString().startsWith(opa.getString(R.string.tarif) + " "));
        } finally {
            // Runs in finally, so it happens even when an assertion fails.
            StandIns.taxi().tariffs(null);
        }
    }

    @Test
    public void businessRowCentresTheAskedParameterAndATapCentresASideOne() {
        open(null);
        Rate business = NexiApplication.getActiveProfile().getRate(3);
        // getRate(3) from the loaded tariffs goes on both the order and the activity.
        order().setCategory(business);
        opa.setRate(business); // as the tariff row's handler does: the row drops ChildSeat
        // Comments is centred first, so the cell to its right is the wrap-around case.
        param(Order.OrderParam.Comments, "CommentsFragment");
        RecyclerView row = opa.findViewById(R.id.paramsRecyclerView);
        assertTrue(centredLabel(row).startsWith(opa.getString(R.string.COMMENTS)));
        // the cell right of Comments is From again
        Views.tap(row, row.getChildAdapterPosition(RecyclerViewUtil.getCenterView(row)) + 1);
        // The tap lands on the adapter position just after the centred cell; two seconds of looper
        // time let the row settle.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The tap makes From the current parameter as well as centring it.
        assertEquals(Order.OrderParam.From, opa.getCurrentParam());
        assertTrue(centredLabel(row).startsWith(opa.getString(R.string.FROM)));
    }

    private static String centredLabel(RecyclerView row) {
        return ((TextView) RecyclerViewUtil.getCenterView(row).findViewById(R.id.paramTextView)).getText().toString();
    }

    @Test
    public void orderIsSentStoredAndItsScreenOpened() {
        // Signs up first so the order has a passenger; the profile then holds its id.
        String passenger = signUp("79165550143");
        Place to = new Place("Россия, Москва, улица Арбат, 10", 55.7514, 37.5966);
        to.setCity("Москва");
        to.setStreet("улица Арбат");
        to.setHouse("10");
        // Destination, deadline, child seat and comment are set before open, which sets only the
        // category and the pickup, so they are still there when the order is placed.
        order().setTo(to);
        order().setDeadline("2");
        order().setSv_child_chair(2);
        order().setComment("у подъезда");
        open(tverskaya7());
        // now is taken just before ordering, as the base for the time check.
        long now = System.currentTimeMillis();
        opa.findViewById(R.id.orderButton).performClick();

        Order placed = opened();
        Map<String, String> sent = StandIns.taxi().order(placed.getOrderId());
        assertEquals(passenger, sent.get("passenger"));
        // phone1 must equal the passenger id returned by the sign-up.
        assertEquals(passenger, sent.get("phone1"));
        // The tariff id must start with "comfort-"; the assertion message shows the actual value
        // when it does not.
        assertTrue(sent.get("tariff"), sent.get("tariff").startsWith("comfort-"));
        assertEquals("2", sent.get("category"));
        assertEquals("Москва", sent.get("AddressFromCity"));
        assertEquals("7", sent.get("AddressFromHouse"));
        assertEquals("улица Арбат", sent.get("AddressToStreet"));
        assertEquals("10", sent.get("AddressToHouse"));
        assertEquals("2", sent.get("sv_child_chair"));
        assertEquals("0", sent.get("payment"));
        assertTrue(sent.get("description"), sent.get("description").contains("у подъезда"));
        // The order time is checked in GMT+03:00, as date and time joined by a space. Either 20 or
        // 21 minutes after now is accepted, so a minute boundary passed between now and sending
        // does not fail the test: at 12:34:50, for instance, "12:54" and "12:55" both pass.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        String in20 = f.format(new Date(now + 1200000L)), in21 = f.format(new Date(now + 1260000L));
        String when = sent.get("date") + " " + sent.get("time");
        assertTrue(when, when.equals(in20) || when.equals(in21));

        // fetchOrder reads the placed order back from the app's database by its id.
        Order stored = dbOpenHelper.fetchOrder(NexiApplication.getDB(), placed.getOrderId());
        assertEquals("Россия, Москва, Тверская улица, 7", stored.getFrom().getAddress());
        assertEquals("Россия, Москва, улица Арбат, 10", stored.getTo().getAddress());
        assertEquals(2, (int) stored.getSv_child_chair());
        // After placing, the profile's current order has no pickup address.
        assertNull("the next order starts empty", order().getFrom().getAddress());
    }

    @Test
    public void orderWithoutPickupShowsItsToastAndSendsNothing() throws IOException {
        // The passenger is signed in, so the missing pickup is the only thing in the way of the
        // order.
        String passenger = signUp("79165550144");
        open(null);
        opa.findViewById(R.id.orderButton).performClick();
        // Two seconds of looper time let any posted work run before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The FROM_EMPTY_ERROR toast must be the latest one shown.
        assertEquals(opa.getString(R.string.FROM_EMPTY_ERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, opa.findViewById(R.id.orderButton).getVisibility());
        assertNull(shadowOf(opa).getNextStartedActivity());
        // Nothing may reach the taxi: the passenger's history there is empty, and the local
        // database holds no orders either.
        assertEquals(0, taxi("/profile/history?id=" + passenger).getAsJsonArray().size());
        assertTrue(dbOpenHelper.fetchOrders(NexiApplication.getDB()).isEmpty());
    }
}
