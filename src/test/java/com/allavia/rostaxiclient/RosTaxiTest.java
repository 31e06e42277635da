package com.allavia.rostaxiclient;

import android.location.Location;
import android.os.Parcel;

import com.allavia.rostaxiclient.listeners.RosTaxiAuthorizationListener;
import com.allavia.rostaxiclient.listeners.RosTaxiCancelOrderListener;
import com.allavia.rostaxiclient.listeners.RosTaxiDriverListener;
import com.allavia.rostaxiclient.listeners.RosTaxiDriverLocationListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderMakeListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderStatusListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrdersHistoryListener;
import com.allavia.rostaxiclient.listeners.RosTaxiTariffsListener;
import com.allavia.rostaxiclient.listeners.RosTaxiUpdateProfileListener;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubs.StandIns;

import static com.allavia.rostaxiclient.RosTaxiOrderStatus.DKRosTaxiOrderStatusCanceled;
import static com.allavia.rostaxiclient.RosTaxiOrderStatus.DKRosTaxiOrderStatusDriverArrivedToClient;
import static com.allavia.rostaxiclient.RosTaxiOrderStatus.DKRosTaxiOrderStatusSearchingDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RosTaxiTest {
    /**
     * JUnit creates a new test instance for each method, so every test gets its own client, keyed
     * in setUp.
     */
    private final RosTaxi taxi = new RosTaxi();

    /** Takes any RosTaxi callback and keeps what it was given. */
    private static class Got implements RosTaxiAuthorizationListener, RosTaxiOrderMakeListener, RosTaxiDriverListener,
            RosTaxiDriverLocationListener, RosTaxiTariffsListener, RosTaxiUpdateProfileListener,
            RosTaxiOrdersHistoryListener, RosTaxiOrderStatusListener, RosTaxiCancelOrderListener {
        /**
         * Volatile because the callback may run on another thread while call waits.
         */
        volatile Object value;
        volatile boolean done;

        /**
         * value is written before done, so once the waiting thread sees done it also sees the
         * value.
         */
        private void set(Object v) {
            value = v;
            done = true;
        }

        /**
         * Failure codes are boxed as Integer, which is why the tests compare them as (Object).
         */
        public void onFailure(int statusCode) { set(statusCode); }
        public void onSmsResponseSuccess() { set("sms"); }
        public void onLoginSuccess(String jsonUserData) { set(jsonUserData); }
        public void onOrderMakeResponse(String orderId) { set(orderId); }
        public void onDriverSuccess(RosTaxiDriver driver) { set(driver); }
        public void onDriverLocationSuccess(Location location) { set(location); }
        /**
         * Both lists are packed into one value: index 0 holds the first list and index 1 the full
         * one.
         */
        public void onTariffsResponse(ArrayList<RosTaxiTariff> tariffs, ArrayList<RosTaxiTariff> full) {
            set(Arrays.asList(tariffs, full));
        }
        public void onSuccess(RosTaxiClientProfileResponse response) { set(response); }
        /**
         * Callbacks that carry no data leave a marker string, so the test can tell which one
         * fired.
         */
        public void onSuccess() { set("ok"); }
        public void onStatusSuccess(RosTaxiOrder[] orders) { set(orders); }
        public void onStatusSuccess(RosTaxiOrderStatusResponse response) { set(response); }
        public void onStatusSuccess() { set("ok"); }
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Consumer<Got> request) {
        Got got = new Got();
        request.accept(got);
        StandIns.waitFor(() -> got.done);
        return (T) got.value;
    }

    @Before
    public void setUp() {
        StandIns.start();
        taxi.setApiKey("test-key");
    }

    @After
    public void tearDown() {
        // Clears any tariff body a test installed, so later tests see the default tariffs again.
        StandIns.taxi().tariffs(null);
    }

    private String register(String phone) {
        String body = call(g -> taxi.signUpByPhone(phone, g));
        // The sign-up body is JSON whose id is the client id used by the later calls.
        return new Gson().fromJson(body, RegistrationResponseBody.class).getId();
    }

    @Test
    public void registrationAndProfile() {
        String id = register("+79160000001");
        // Registering the same phone again returns the same id.
        assertEquals(id, register("+79160000001"));
        // A client with no API key is refused with 403.
        assertEquals(403, (Object) call(g -> new RosTaxi().signUpByPhone("+79160000002", g)));
        assertEquals("sms", call(g -> taxi.requestSMSCodeForPhone("+79160000001", g)));

        assertEquals("ok", call(g -> taxi.setClientProfileByClientId(id, "Анна", "anna@example.org", g)));
        RosTaxiClientProfileResponse profile = call(g -> taxi.getClientProfileByClientId(id, g));
        assertEquals("Анна", profile.getName());
        assertEquals("anna@example.org", profile.getEmail());
        // The phone comes from registration, not from the profile update.
        assertEquals("+79160000001", profile.getPhone());
    }

    @Test
    public void tariffsOfTheDataFileKeepOnlyTheAppPrefix() {
        List<ArrayList<RosTaxiTariff>> got = call(g -> taxi.getTariffs(g));
        List<String> ids = new ArrayList<>();
        for (RosTaxiTariff t : got.get(1)) {
            ids.add(t.getRate().getId());
            // Every tariff in the full list has the "Приложение " prefix, including the space.
            assertTrue(t.getUniqId().startsWith("Приложение "));
        }
        assertEquals(12, ids.size());
        assertTrue(ids.containsAll(Arrays.asList("econom-day", "business-night", "minivan-weekend")));
        // The available list, index 0, is non-empty and contained in the full list.
        assertTrue(got.get(1).containsAll(got.get(0)) && !got.get(0).isEmpty());

        // handed through a Parcel, as the carousel hands back its pick, a tariff keeps its class, counters and airports
        RosTaxiTariff t = got.get(1).get(0);
        Parcel parcel = Parcel.obtain();
        t.writeToParcel(parcel, 0);
        // Rewinds the parcel; otherwise reading would start after the written data.
        parcel.setDataPosition(0);
        RosTaxiTariff copy = RosTaxiTariff.CREATOR.createFromParcel(parcel);
        assertEquals(t.getCategory(), copy.getCategory());
        assertEquals(t.getCounters(), copy.getCounters());
        assertEquals(t.getAirports(), copy.getAirports());
        // Equal contents would also pass for a different collection type, so the class is compared
        // too.
        assertEquals(t.getAirports().getClass(), copy.getAirports().getClass());
    }

    /**
     * Builds one tariff as JSON: the uid doubles as the name, LimitTime is fixed at 10, and the
     * days are Mon–Fri or Sat–Sun in Russian abbreviations.
     */
    private static String tariff(String uid, int category, int min, int start, int end, boolean weekdays) {
        return "{\"UniqId\":\"" + uid + "\",\"Name\":\"" + uid + "\",\"Category\":" + category + ",\"MinimumAmount\":"
                + min + ",\"LimitTime\":10,\"WorkStart\":" + start + ",\"WorkEnd\":" + end + ",\"Days\":"
                + (weekdays ? "[\"Пн\",\"Вт\",\"Ср\",\"Чт\",\"Пт\"]" : "[\"Сб\",\"Вс\"]") + "}";
    }

    private static List<String> names(List<RosTaxiTariff> tariffs) {
        List<String> names = new ArrayList<>();
        for (RosTaxiTariff t : tariffs) {
            names.add(t.getName());
        }
        return names;
    }

    @Test
    public void tariffsFollowHoursDaysAndOrder() {
        // There are two attempts because every window is set relative to the hour read here.
        for (int attempt = 0; attempt < 2; attempt++) {
            Calendar now = Calendar.getInstance();
            int h = now.get(Calendar.HOUR_OF_DAY);
            int day = now.get(Calendar.DAY_OF_WEEK);
            boolean weekdays = day != Calendar.SATURDAY && day != Calendar.SUNDAY;
            // Around the current hour h: A [h, h+1] and B [h-1, h] include h at one end, and C
            // [h+1, h+2] does not. D from h+1 to h runs over midnight and includes h, while E from
            // h+1 to h-1 runs over midnight and leaves h out. F is set for the other kind of day.
            // G lacks the prefix's trailing space and H has another name.
            StandIns.taxi().tariffs("{\"a\":" + tariff("Приложение A", 1, 300, h, h + 1, weekdays)
                    + ",\"b\":" + tariff("Приложение B", 2, 200, h - 1, h, weekdays)
                    + ",\"c\":" + tariff("Приложение C", 1, 100, h + 1, h + 2, weekdays)
                    + ",\"d\":" + tariff("Приложение D", 4, 300, h + 1, h, weekdays)
                    + ",\"e\":" + tariff("Приложение E", 1, 100, h + 1, h - 1, weekdays)
                    + ",\"f\":" + tariff("Приложение F", 1, 100, 0, 0, !weekdays)
                    + ",\"g\":" + tariff("Приложение", 1, 100, 0, 0, weekdays)
                    + ",\"h\":" + tariff("Корпоративный", 1, 100, 0, 0, weekdays)
                    + ",\"x\":" + tariff("Приложение X", 1, 400, 0, 0, weekdays).replace("\"Category\":1,", "")
                    + ",\"w\":" + tariff("Приложение W", 1, 500, 0, 0, true).replace("\"Пт\"", "\"Пт\",\"Сб\",\"Вс\"") + "}");
            List<ArrayList<RosTaxiTariff>> got = call(g -> taxi.getTariffs(g));
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != h) {
                continue; // the hour turned during the call
            }
            // inclusive ends, a window over midnight, the weekday rule, one with no category, one of all seven
            // days; cheapest first, then label descending
            assertEquals(Arrays.asList("Приложение B", "Приложение A", "Приложение D", "Приложение X", "Приложение W"),
                    names(got.get(0)));
            // The full list drops only G and H; it keeps C, E and F even though they are outside
            // their hours or days now.
            assertEquals(new HashSet<>(Arrays.asList("Приложение A", "Приложение B", "Приложение C", "Приложение D",
                    "Приложение E", "Приложение F", "Приложение X", "Приложение W")), new HashSet<>(names(got.get(1))));
            // The rate id is the key in the body, and the full list starts with the body's first
            // entry.
            assertEquals("a", got.get(1).get(0).getRate().getId());
            return;
        }
    }

    @Test
    public void malformedTariffBodyIsMinusTwo() {
        // A string where WorkStart needs a number fails with -2, and so does the empty body below.
        StandIns.taxi().tariffs("{\"econom-day\":{\"WorkStart\":\"утро\"}}");
        assertEquals(-2, (Object) call(g -> taxi.getTariffs(g)));
        StandIns.taxi().tariffs("");
        assertEquals(-2, (Object) call(g -> taxi.getTariffs(g)));
    }

    @Test
    public void orderStatusCancelFeedbackAndHistory() {
        String passenger = register("+79160000003");
        RequestParams params = new RequestParams();
        params.add("phone1", passenger);
        params.add("tariff", "econom-day");
        params.add("category", "1");
        params.add("payment", "1");
        params.add("AddressFromCity", "Москва");
        params.add("AddressFromStreet", "Тверская улица");
        params.add("AddressFromHouse", "1");
        params.add("AddressToCity", "Москва");
        params.add("AddressToStreet", "Арбат");
        params.add("AddressToHouse", "10");
        params.add("sv_child_chair", "1");
        params.add("from.comment", "");
        // The trailing comma and space of the description must reach the server unchanged.
        params.add("description", "у подъезда, ");
        String id = call(g -> taxi.makeOrderByClientId(passenger, params, g));
        Map<String, String> stored = StandIns.taxi().order(id);
        assertEquals(passenger, stored.get("passenger"));
        assertEquals("Арбат", stored.get("AddressToStreet"));
        assertEquals("у подъезда, ", stored.get("description"));

        RosTaxiOrderStatusResponse status = call(g -> taxi.getOrderStatusById(id, g));
        assertEquals(DKRosTaxiOrderStatusSearchingDriver, status.getStatus());
        StandIns.taxi().dispatch(id, 20, "7", 450);
        status = call(g -> taxi.getOrderStatusById(id, g));
        assertEquals(DKRosTaxiOrderStatusDriverArrivedToClient, status.getStatus());
        assertEquals("7", status.getDriverId());
        assertEquals(450, status.getSum(), 0);

        // Cancelling after the driver has arrived still succeeds, and the status becomes canceled.
        assertEquals("ok", call(g -> taxi.cancelOrderById(id, g)));
        status = call(g -> taxi.getOrderStatusById(id, g));
        assertEquals(DKRosTaxiOrderStatusCanceled, status.getStatus());
        assertEquals("ok", call(g -> taxi.postFeedbackForOrderById(id, "Долго ждал", 0, g)));
        assertEquals("Долго ждал", StandIns.taxi().feedback(id).get("description"));
        // The rating 0 is stored as the string "0".
        assertEquals("0", StandIns.taxi().feedback(id).get("status"));

        RosTaxiOrder[] history = call(g -> taxi.getOrdersHistoryByClientId(passenger, g));
        assertEquals(1, history.length);
        RosTaxiOrder order = history[0];
        assertEquals(id, order.getId());
        // History reports the dispatched sum as cost, and the order's category, payment and child
        // seat as integers.
        assertEquals(Integer.valueOf(450), order.getCost());
        assertEquals(Integer.valueOf(1), order.getCategory());
        assertEquals(Integer.valueOf(1), order.getPayment());
        assertEquals(Integer.valueOf(1), order.getSvChildChair());
        // Addresses come back as city, street and house joined by a comma and a space.
        assertEquals("Москва, Тверская улица, 1", order.getFrom().getAddress());
        assertEquals("Москва, Арбат, 10", order.getTo().getAddress());
        assertTrue(order.getDeadline() > 0);
    }

    @Test
    public void refusedOrderIsMinusTwenty() {
        String passenger = register("+79160000004");
        RequestParams params = new RequestParams();
        params.add("tariff", "no-such-tariff");
        params.add("AddressFromStreet", "Тверская улица");
        // An order for a tariff the server does not know fails with -20.
        assertEquals(-20, (Object) call(g -> taxi.makeOrderByClientId(passenger, params, g)));
    }

    @Test
    public void driverAndItsPosition() {
        RosTaxiDriver driver = call(g -> taxi.getDriverByIdentifier("7", g));
        assertEquals("Сергей Иванов", driver.getName());
        assertEquals("Kia Rio", driver.getCar());
        assertEquals("белый", driver.getColor());
        assertEquals("А123ВС77", driver.getCarnumber());
        // The driver record carries its position, and the location endpoint must report the same
        // coordinates.
        assertEquals(55.7601, driver.getLocation().getLatitude(), 1e-9);
        assertEquals(37.6187, driver.getLocation().getLongitude(), 1e-9);
        Location location = call(g -> taxi.getDriverLocationByDriverId("7", g));
        assertEquals(55.7601, location.getLatitude(), 1e-9);
        assertEquals(37.6187, location.getLongitude(), 1e-9);
        // driver 9 has no fix: zero coordinates
        assertEquals(-2, (Object) call(g -> taxi.getDriverLocationByDriverId("9", g)));
    }

    /** Like call, against a server of this machine that answers every request with 200 and the given body. */
    @SuppressWarnings("unchecked")
    private static <T> T answered(String body, Consumer<Got> request) {
        // A one-element array, because the lambda cannot assign a local variable.
        Object[] got = new Object[1];
        StandIns.withReply("rostaxi.url", body, () -> got[0] = call(request));
        return (T) got[0];
    }

    @Test
    public void unreadableRepliesAreMinusTwo() {
        // A JSON array where an object is expected fails with -2.
        assertEquals(-2, (Object) answered("[]", g -> taxi.makeOrderByClientId("5001", new RequestParams(), g)));
        // An object that holds only an id still counts as unreadable for an order reply.
        assertEquals(-2, (Object) answered("{\"id\":\"90001\"}", g -> taxi.makeOrderByClientId("5001", new RequestParams(), g)));
        assertEquals(-2, (Object) answered("Сервис недоступен", g -> taxi.getDriverByIdentifier("7", g)));
        assertEquals(-2, (Object) answered("Сервис недоступен", g -> taxi.getDriverLocationByDriverId("7", g)));
        assertEquals(-2, (Object) answered("Сервис недоступен", g -> taxi.getOrderStatusById("90001", g)));
        assertEquals(-2, (Object) answered("Сервис недоступен", g -> taxi.getClientProfileByClientId("5001", g)));
        assertEquals(-2, (Object) answered("Сервис недоступен", g -> taxi.getOrdersHistoryByClientId("5001", g)));
        // An empty body fails the same way plain text does.
        assertEquals(-2, (Object) answered("", g -> taxi.getOrdersHistoryByClientId("5001", g)));
    }
}
