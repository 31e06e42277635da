/*
 * Drives the profile screen in Robolectric against the services StandIns starts: setUp signs up a
 * freshly numbered phone and makes the id the server returns the active profile, and each test
 * then builds ProfileActivity and checks what it shows. Server calls answer through listeners, so
 * each helper that calls the server writes the result into a one-element array and blocks in
 * StandIns.waitFor until it is set. The tariff tests first put tariffs on the active profile
 * through loadTariffs. The history test places server orders with order, writes local rows with
 * store, and expects the History tab to merge both, newest first.
 */
package ru.evnotor.nexi.nexitaxi;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RegistrationResponseBody;
import com.allavia.rostaxiclient.RosTaxiOrderStatus;
import com.allavia.rostaxiclient.RosTaxiTariff;
import com.allavia.rostaxiclient.listeners.RosTaxiAuthorizationListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderMakeListener;
import com.allavia.rostaxiclient.listeners.RosTaxiTariffsListener;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import ru.evnotor.nexi.nexitaxi.activities.OrderHistoryActivity;
import ru.evnotor.nexi.nexitaxi.activities.ProfileActivity;
import ru.evnotor.nexi.nexitaxi.adapters.ProfileParamsAdapter;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.fragments.TariffsFragment;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.utils.RecyclerViewUtil;
import stubs.StandIns;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: the profile screen against the taxi stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class ProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * floorMod keeps the offset in 0..8999999 even when nanoTime is negative, so the suffix always
     * has seven digits (1000000 to 9999999) and the number eleven, e.g. 79161234567, which varies
     * from run to run.
     */
    private final String phone = "7916" + (1000000 + Math.floorMod(System.nanoTime(), 9000000));
    /**
     * Client id from sign-up; order sends it both as phone1 and as the client id.
     */
    private String profileId;

    @Before
    public void setUp() {
        // Must run before any server call below.
        StandIns.start();
        // A one-element array lets the anonymous listener hand back a value, since captured locals
        // must be effectively final.
        final String[] got = new String[1];
        // Only onLoginSuccess supplies the id; the SMS and failure callbacks do nothing, so a
        // failed sign-up never sets got[0].
        NexiApplication.getRosTaxi().signUpByPhone(phone, new RosTaxiAuthorizationListener() {
            public void onSmsResponseSuccess() {
            }

            public void onLoginSuccess(String json) {
                got[0] = new Gson().fromJson(json, RegistrationResponseBody.class).getId();
            }

            public void onFailure(int statusCode) {
            }
        });
        StandIns.waitFor(() -> got[0] != null);
        profileId = got[0];
        // ProfileActivity then loads this profile, whose phone the first test expects to see.
        NexiApplication.getActiveProfile().setProfileId(app, profileId);
    }

    /**
     * The view found by id must be a TextView, or the cast throws.
     */
    private static String text(View v, int viewId) {
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    /**
     * Collects texts depth first, hidden views included; for a view that is no ViewGroup the loop
     * condition fails at once.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void profileShowsThePhoneTheStandInHolds() {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The phone field stays empty until the profile arrives from the server, so the test polls
        // for text before comparing.
        StandIns.waitFor(() -> text(a.getWindow().getDecorView(), R.id.phoneEditText).length() > 0);
        assertEquals(phone, text(a.getWindow().getDecorView(), R.id.phoneEditText));
        // the loaded profile's name and email can be edited
        assertTrue(a.findViewById(R.id.userNameEditText).isEnabled());
        assertTrue(a.findViewById(R.id.emailEditText).isEnabled());
    }

    /** Puts the stand-in's tariffs on the profile as the main screen does, leaving out one class (or none). */
    private static void loadTariffs(Rate.RateType without) {
        final boolean[] loaded = new boolean[1];
        NexiApplication.getRosTaxi().getTariffs(new RosTaxiTariffsListener() {
            // Only the first list loses the class; full is stored whole. With null, only tariffs
            // without a rate type would be removed.
            public void onTariffsResponse(ArrayList<RosTaxiTariff> tariffs, ArrayList<RosTaxiTariff> full) {
                tariffs.removeIf(t -> t.getRate().getRateType() == without);
                NexiApplication.getActiveProfile().setTariffs(tariffs);
                NexiApplication.getActiveProfile().setTariffsFull(full);
                loaded[0] = true;
            }

            public void onFailure(int statusCode) {
            }
        });
        StandIns.waitFor(() -> loaded[0]);
    }

    @Test
    public void tariffsTabStartsOnComfortWhenAClassIsMissing() {
        // With Minivan dropped, the tab is expected to start on КОМФОРТ.
        loadTariffs(Rate.RateType.Minivan);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Advances the main looper a second so the fragment and carousel lay out and posted tasks
        // run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getCurrentPosition is the adapter position the tab starts on.
        int first = ((TariffsFragment) a.getSupportFragmentManager().findFragmentByTag("TariffsFragment")).getCurrentPosition();
        RecyclerView carousel = a.findViewById(R.id.tariffsRecyclerView);
        assertEquals(a.getString(R.string.classLabel) + " КОМФОРТ",
                text(carousel.findViewHolderForAdapterPosition(first).itemView, R.id.classNameTextView));
    }

    @Test
    public void tariffsTabShowsEachClassWithItsCityAndAirportPrices() {
        // Null keeps every class, so all four are checked.
        loadTariffs(null);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TariffsFragment tariffs = (TariffsFragment) a.getSupportFragmentManager().findFragmentByTag("TariffsFragment");
        RecyclerView carousel = a.findViewById(R.id.tariffsRecyclerView);
        // class → {day tariff's minimum in town, cheapest ride to an airport}, as stubs/taxi.json has them
        Map<String, double[]> expected = new HashMap<>();
        // Index 0 is the city page's price and index 1 the airport page's, matching page in the
        // loop below.
        expected.put("ЭКОНОМ", new double[]{299, 1500});
        expected.put("КОМФОРТ", new double[]{399, 1950});
        expected.put("МИНИВЕН", new double[]{449, 1950});
        expected.put("БИЗНЕС", new double[]{799, 3000});
        Set<String> seen = new HashSet<>();
        // Starting at the first shown position, steps through as many positions as there are
        // tariffs; with first = 1 and four tariffs, p runs 1 to 4.
        int first = tariffs.getCurrentPosition();
        for (int p = first; p < first + NexiApplication.getActiveProfile().getTariffs().size(); p++) {
            carousel.scrollToPosition(p);
            // Scrolling alone does not change the fragment's current class, so the position is set
            // as well, and idle runs the updates this posts.
            tariffs.setCurrentPosition(p);
            shadowOf(getMainLooper()).idle();
            String label = text(carousel.findViewHolderForAdapterPosition(p).itemView, R.id.classNameTextView);
            // The class is the text after the last space, e.g. "… БИЗНЕС" gives "БИЗНЕС"; the next
            // line checks the whole label is classLabel, a space and that word.
            String cls = label.substring(label.lastIndexOf(' ') + 1);
            assertEquals(a.getString(R.string.classLabel) + " " + cls, label);
            seen.add(cls);
            for (int page = 0; page < 2; page++) {
                // Page 0 opens the city tab and page 1 the airport tab.
                a.findViewById(page == 0 ? R.id.cityTab : R.id.airportTab).performClick();
                shadowOf(getMainLooper()).idle();
                List<String> shown = new ArrayList<>();
                texts(a.findViewById(R.id.innerContainer), shown);
                // The expected text is R.string.ROUB formatted with the double, so it matches only
                // if the screen formats the price the same way.
                assertTrue(cls + " page " + page + ": " + shown, shown.contains(a.getString(R.string.ROUB, expected.get(cls)[page])));
            }
        }
        // Equal sets mean every expected class was shown and no other.
        assertEquals(expected.keySet(), seen);
    }

    /** Places an order at the stand-in as OrderParamsActivity does, for the given time; returns its id. */
    private String order(String house, int category, String tariff, long deadline) {
        // Both formatters use GMT+03:00, so the date and time sent do not depend on the host's
        // zone; a deadline at 09:00 UTC is sent as 12:00.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm");
        date.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        time.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        RequestParams params = new RequestParams();
        params.add("phone1", profileId);
        params.add("tariff", tariff);
        params.add("category", String.valueOf(category));
        params.add("date", date.format(new Date(deadline)));
        params.add("time", time.format(new Date(deadline)));
        params.add("payment", "0");
        params.add("AddressFromCity", "Москва");
        params.add("AddressFromStreet", "Тверская улица");
        params.add("AddressFromHouse", house);
        final String[] id = new String[1];
        // The listener receives the new order's id, which is returned once set.
        NexiApplication.getRosTaxi().makeOrderByClientId(profileId, params, new RosTaxiOrderMakeListener() {
            public void onOrderMakeResponse(String orderId) {
                id[0] = orderId;
            }

            public void onFailure(int statusCode) {
            }
        });
        StandIns.waitFor(() -> id[0] != null);
        return id[0];
    }

    private static void store(String id, String house, Rate.RateType type, long deadline, double sum) {
        // The address uses the same "Москва, Тверская улица, house" form as the order's fields, so
        // server and stored rows show alike.
        dbOpenHelper.addOrUpdateOrder(NexiApplication.getDB(), id, RosTaxiOrderStatus.DKRosTaxiOrderStatusFinished.getValue(),
                deadline, type, false, 0, "Москва, Тверская улица, " + house, 55.76, 37.61, "", null, 0, 0, 0, sum, Order.TimeType.Urgent);
    }

    @Test
    public void historyMergesServerAndStoredOrdersNewestFirst() {
        // now is cut to a whole minute, e.g. 10:15:42.5 becomes 10:15:00.000, matching the HH:mm
        // precision order sends.
        long hour = 3600000, now = System.currentTimeMillis() / 60000 * 60000;
        // Server-only order, one hour old: house 1.
        order("1", 4, "business-day", now - hour);
        // Stored-only order, two hours old: house 2.
        store("80001", "2", Rate.RateType.Minivan, now - 2 * hour, 500);
        // Placed at the server and stored under the same id with sum 350: house 3.
        store(order("3", 2, "comfort-day", now - 3 * hour), "3", Rate.RateType.Comfort, now - 3 * hour, 350);
        // Server-only, four hours old: house 4. Newest first, row i thus shows house i + 1.
        order("4", 1, "econom-day", now - 4 * hour);

        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        StandIns.waitFor(() -> NexiApplication.getActiveProfile().getOrders() != null);
        // a tap on the History tab right of the centred Tariffs tab opens it
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView tabs = a.findViewById(R.id.paramsRecyclerView);
        // Taps the tab one adapter position after the centred one, sending a down and an up at its
        // middle.
        Views.tap(tabs, tabs.getChildAdapterPosition(RecyclerViewUtil.getCenterView(tabs)) + 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ProfileParamsAdapter.ProfileCellType.History, a.getCurrentParam());
        RecyclerView list = a.findViewById(R.id.list);
        // Three server orders plus one stored-only one; the shared id counts once.
        assertEquals(4, list.getAdapter().getItemCount());
        // The detail screen's class names, in row order: business-day, the stored Minivan,
        // comfort-day, econom-day.
        List<String> classes = Arrays.asList("бизнес", "минивен", "комфорт", "эконом");
        for (int i = 0; i < 4; i++) {
            // findViewHolderForAdapterPosition returns null for a row not laid out, so all four
            // rows must fit on the tall configured screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals("Москва, Тверская улица, " + (i + 1), text(row, R.id.id));
            row.performClick();
            // The row's click starts OrderHistoryActivity; the detail is built from the intent it
            // recorded.
            OrderHistoryActivity detail = Robolectric.buildActivity(OrderHistoryActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            assertEquals(a.getString(R.string.classLabel) + " " + classes.get(i), text(detail.getWindow().getDecorView(), R.id.classTextView));
            if (i == 2) // stored with a sum, so the stored copy wins over the server's
                assertEquals(a.getString(R.string.roub, 350d), text(detail.getWindow().getDecorView(), R.id.priceTextView));
        }
    }
}
