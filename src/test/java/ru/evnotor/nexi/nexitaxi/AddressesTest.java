/*
 * Exercises address picking on OrderParamsActivity against StandIns: search through
 * AddressSearchActivity, the nearby list, the predefined metro, railway and airport lists, and
 * favourites added in EnterFavoriteActivity. openFrom builds the activity and selects From.
 * category then scrolls the looping category strip to a label and taps it, and fragment and list
 * find what that tap shows. returnResult hands results from started activities back by hand. Each
 * test reads the outcome through from(), the pickup Place of the active profile's current order.
 * The main looper is idled after each UI step because clicks and fragment transactions are posted
 * rather than run at once.
 */
package ru.evnotor.nexi.nexitaxi;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ru.evnotor.nexi.nexitaxi.activities.AddressSearchActivity;
import ru.evnotor.nexi.nexitaxi.activities.EnterFavoriteActivity;
import ru.evnotor.nexi.nexitaxi.activities.OrderParamsActivity;
import ru.evnotor.nexi.nexitaxi.adapters.AddressSearchAdapter;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMapsAddress;
import stubs.StandIns;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3, J5 (From/To) and J13: addresses picked on the order parameters screen, against the geocoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {
    /**
     * Kept so the favourites test can pause and resume the parameters activity around the child
     * activity it starts.
     */
    private ActivityController<OrderParamsActivity> params;
    private OrderParamsActivity opa;

    @Before
    public void setUp() {
        StandIns.start();
    }

    /** Opens the order parameters on From, as the parameter row does. */
    private View openFrom() {
        params = Robolectric.buildActivity(OrderParamsActivity.class).setup();
        opa = params.get();
        opa.setCurrentParam(Order.OrderParam.From);
        // A second of looper time lets the From fragment transaction and any delayed UI work run
        // before PlaceFragment is looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fragment("PlaceFragment").getView();
    }

    private Fragment fragment(String tag) {
        // Fragment transactions commit asynchronously; idling first lets the lookup see the
        // fragment added by the last tap.
        shadowOf(getMainLooper()).idle();
        return opa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of the list that shows the text. */
    private static void tap(RecyclerView list, String text) {
        shadowOf(getMainLooper()).idle();
        View row = Views.find(list, text);
        assertTrue("no row " + text, row != null);
        // Views.find can return a view nested inside the row; climbing to the list's direct child
        // reaches the view that performClick is sent to.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps a category of the looping strip, scrolling it into view first. */
    private void category(View place, int name) {
        RecyclerView categories = place.findViewById(R.id.placesRecyclerView);
        String text = opa.getString(name);
        // Tries positions 500 to 504, at most five scrolls, until the label is on screen; if none
        // shows it, tap fails its row assertion.
        for (int p = 500; Views.find(categories, text) == null && p < 505; p++) {
            categories.scrollToPosition(p);
            shadowOf(getMainLooper()).idle();
        }
        tap(categories, text);
    }

    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.list);
    }

    private static Place from() {
        return NexiApplication.getActiveProfile().getCurrentOrder().getFrom();
    }

    /** Hands the caller the result the finished activity set. */
    private void returnResult(Intent request, Activity done) {
        assertTrue(done.isFinishing());
        // Separately built activities do not pass results to each other, so the finished one's
        // result code and intent are delivered to the caller explicitly.
        shadowOf(opa).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void searchedAddressComesBackToTheOrder() {
        View place = openFrom();
        // A touch-down on the search field, not a click, is what starts AddressSearchActivity for
        // a result.
        place.findViewById(R.id.searchEditText).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent request = shadowOf(opa).getNextStartedActivityForResult().intent;
        // The child is built from the exact intent that was started, so it sees the extras
        // OrderParamsActivity sent.
        AddressSearchActivity search = Robolectric.buildActivity(AddressSearchActivity.class, request).setup().get();
        EditText text = search.findViewById(R.id.searchEditText);
        RecyclerView found = search.findViewById(R.id.list);
        View progress = search.findViewById(R.id.progressBar);

        text.setText("Тверская 99");
        // The progress bar hiding marks the end of the search; StandIns has no match for this
        // text, so the list stays empty.
        StandIns.waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(0, found.getAdapter().getItemCount());

        // every match is offered; the second one is picked
        text.setText("Арбат");
        // The wait blocks until all three matches are in the adapter, not just the first to
        // arrive.
        StandIns.waitFor(() -> found.getAdapter().getItemCount() == 3);
        shadowOf(getMainLooper()).idle();
        for (String a : new String[]{"Россия, Москва, улица Арбат, 10", "Россия, Москва, улица Арбат, 35", "Россия, Москва, Новый Арбат, 21"}) {
            assertTrue(a, Views.find(found, a) != null);
        }
        // The picked item is read from the adapter, so the asserts below compare from() with that
        // Place's own fields instead of copied literals.
        Place second = ((AddressSearchAdapter<Place>) found.getAdapter()).getItem(1);
        tap(found, second.getAddress());
        returnResult(request, search);

        assertEquals(second.getAddress(), from().getAddress());
        assertEquals("Москва", from().getCity());
        assertEquals(second.getStreet(), from().getStreet());
        assertEquals(second.getHouse(), from().getHouse());
        assertEquals(second.getLocation().getLatitude(), from().getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void nearbyListIsTheNearestAddressesToTheOrder() {
        Location here = new Location("gps");
        here.setLatitude(55.7479);
        here.setLongitude(37.5889);
        // The location is set before openFrom so the nearby list is ordered from this point; the
        // two items asserted are the closest ones in StandIns' data.
        NexiApplication.getActiveProfile().getCurrentOrder().setLocation(here);
        View place = openFrom();
        category(place, R.string.NEAR);
        RecyclerView near = list(fragment("NearByFragment"));
        // The list loads asynchronously, so the wait ends once the first item arrives.
        StandIns.waitFor(() -> near.getAdapter().getItemCount() > 0);
        AddressSearchAdapter<Place> adapter = (AddressSearchAdapter<Place>) near.getAdapter();
        assertEquals("Россия, Москва, улица Арбат, 35", adapter.getItem(0).getAddress());
        assertEquals("Россия, Москва, Новый Арбат, 21", adapter.getItem(1).getAddress());

        tap(near, "Россия, Москва, улица Арбат, 35");
        assertEquals("Россия, Москва, улица Арбат, 35", from().getAddress());
        assertEquals("35", from().getHouse());
    }

    @Test
    public void metroAirportsAndStationsLoad() {
        View place = openFrom();
        category(place, R.string.METRO);
        RecyclerView metro = list(fragment("PredefinedPlacesFragment"));
        // The same PredefinedPlacesFragment tag is looked up after each category tap; StandIns
        // supplies 8 metro, 6 railway and 3 airport entries.
        StandIns.waitFor(() -> metro.getAdapter().getItemCount() == 8);

        category(place, R.string.TRAINS);
        RecyclerView trains = list(fragment("PredefinedPlacesFragment"));
        StandIns.waitFor(() -> trains.getAdapter().getItemCount() == 6);

        category(place, R.string.AIRPORTS);
        RecyclerView airports = list(fragment("PredefinedPlacesFragment"));
        StandIns.waitFor(() -> airports.getAdapter().getItemCount() == 3);
        tap(airports, "Внуково");
        assertEquals("Внуково", from().getAddress());
        // Picking an airport also sets the Place's airport flag, not just its address and
        // position.
        assertTrue("airport fares apply", from().isAirport());
        assertEquals(55.6033, from().getLocation().getLatitude(), 1e-6);
    }

    /** The searchscheme URL map.html's searchForAddress sends: the stand-in's matches as the page lists them. */
    private static String pageSearch(String text) throws IOException {
        JsonArray found = new JsonArray();
        // The base URL comes from the geocoder.url system property, and matches are read from
        // response.GeoObjectCollection.featureMember in its JSON reply.
        URL url = new URL(System.getProperty("geocoder.url") + "/1.x/?format=json&geocode=" + enc(text));
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement m : JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("response")
                    .getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember")) {
                JsonObject g = m.getAsJsonObject().getAsJsonObject("GeoObject");
                // pos holds longitude then latitude, separated by a space, so index 1 goes to
                // latitude and index 0 to longitude.
                String[] pos = g.getAsJsonObject("Point").get("pos").getAsString().split(" ");
                JsonObject a = new JsonObject();
                a.add("displayName", g.get("name"));
                a.add("value", g.getAsJsonObject("metaDataProperty").getAsJsonObject("GeocoderMetaData").get("text"));
                a.addProperty("latitude", Double.parseDouble(pos[1]));
                a.addProperty("longitude", Double.parseDouble(pos[0]));
                found.add(a);
            }
        }
        // The typed text and the JSON array are both URL-encoded so they survive as query
        // parameter values.
        return "searchscheme://search?address=" + enc(text) + "&addresses=" + enc(found.toString());
    }

    private static String enc(String s) throws IOException {
        // URLEncoder writes a space as "+"; replacing it gives %20, so "Арбат 10" carries its
        // space as %20 and not as a plus.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    /** Drags the row most of the list's width to the right, as a finger would. */
    private static void swipe(RecyclerView list, View row) {
        // Using the row's vertical centre keeps every event on that row; x runs from 10% to 90% of
        // the list width.
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
        // Eight moves 20 ms apart each step x by a tenth of the width, reaching 90% at 160 ms, and
        // the up event follows at 200 ms.
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.1f + i * 0.1f), y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
        // Two seconds of looper time let the swipe's animation and the removal it triggers finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    @Config(qualifiers = "h760dp") // room for the list below the tariff row
    public void favouriteIsAddedListedUsedAsThePickupOfAnOrderAndSwipedAway() throws IOException {
        // The sign-up and the loaded tariffs are needed for the order placed from this screen at
        // the end of the test.
        String passenger = OrderFlowTest.signUp("79165550145");
        OrderFlowTest.loadTariffsAndPickComfort();
        View place = openFrom();
        // Opening the metro category loads the profile's metro stations, which the wait below
        // needs and which the address suggestions later draw on.
        category(place, R.string.METRO); // the airports stay unloaded
        StandIns.waitFor(() -> NexiApplication.getActiveProfile().getMetroStations() != null);
        category(place, R.string.LOVE);
        Fragment favorites = fragment("FavoritePlacesFragment");
        View empty = favorites.getView().findViewById(R.id.emptyLinearLayout);
        // A visible empty layout shows that the favourites have loaded with nothing saved, and it
        // holds the add button.
        StandIns.waitFor(() -> empty.getVisibility() == View.VISIBLE);

        empty.findViewById(R.id.addButton).performClick();
        Intent request = shadowOf(opa).getNextStartedActivityForResult().intent;
        // The parameters activity is paused while the favourite screen runs and is resumed after
        // the result is delivered.
        params.pause();
        EnterFavoriteActivity enter = Robolectric.buildActivity(EnterFavoriteActivity.class, request).setup().get();
        WebView web = enter.findViewById(R.id.webView);
        MapPage.bridge(web, true);
        shadowOf(getMainLooper()).idle();
        EditText address = enter.findViewById(R.id.addressEditText);
        assertTrue(address.isEnabled());
        RecyclerView suggestions = enter.findViewById(R.id.list);

        // Typed with a capital, the predefined metro station comes first, then the page's own matches.
        address.setText("Арб");
        // The page's reply is sent after the text is set, so the suggestions combine the
        // predefined station with the page's matches for the same text.
        MapPage.send(web, pageSearch("Арб"));
        shadowOf(getMainLooper()).idle();
        AddressSearchAdapter<YandexMapsAddress> shown = (AddressSearchAdapter<YandexMapsAddress>) suggestions.getAdapter();
        assertEquals("метро Арбатская", shown.getItem(0).getDisplayName());
        assertEquals("Россия, Москва", shown.getItem(0).getValue());
        assertEquals("улица Арбат, 10", shown.getItem(1).getDisplayName());

        address.setText("Арбат 10");
        MapPage.send(web, pageSearch("Арбат 10"));
        tap(suggestions, "улица Арбат, 10");
        View progress = enter.findViewById(R.id.progressBar);
        StandIns.waitFor(() -> progress.getVisibility() == View.GONE);
        // an address typed over the picked one is not saved with the picked one's position
        address.setText("Тверская улица, 7");
        enter.findViewById(R.id.doneTextView).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(enter.getString(R.string.ADDRESS_RESTRICTIONS), ShadowToast.getTextOfLatestToast());
        tap(suggestions, "улица Арбат, 10");
        StandIns.waitFor(() -> progress.getVisibility() == View.GONE);
        ((EditText) enter.findViewById(R.id.nameEditText)).setText("Дом");
        enter.findViewById(R.id.doneTextView).performClick();
        shadowOf(getMainLooper()).idle();
        returnResult(request, enter);
        params.resume();

        RecyclerView saved = list(favorites);
        // Both conditions are awaited because the saved list fills and shows asynchronously after
        // the result returns; the adapter reports 2 items here.
        StandIns.waitFor(() -> saved.getAdapter().getItemCount() == 2 && saved.getVisibility() == View.VISIBLE);
        tap(saved, "Дом");
        // The saved address ends with a space, and that same string reaches the taxi order as
        // AddressFromStreet.
        assertEquals("улица Арбат, 10 ", from().getAddress());
        assertEquals(55.7514, from().getLocation().getLatitude(), 1e-6);
        // the favourite is the pickup of an order the taxi stand-in takes
        opa.findViewById(R.id.orderButton).performClick();
        // OrderFlowTest.opened finds the order screen started by the button, and its order id keys
        // the fields StandIns recorded.
        java.util.Map<String, String> sent = StandIns.taxi().order(OrderFlowTest.opened(opa).getOrderId());
        assertEquals(passenger, sent.get("passenger"));
        assertEquals("улица Арбат, 10 ", sent.get("AddressFromStreet"));

        // Reading the count inside the callback shows whether the item is already gone when the
        // removal is announced: with 2 items and 1 removed, the count seen must be 1.
        int[] notice = new int[2]; // items removed, adapter count when the removal is announced
        saved.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                notice[0] = count;
                notice[1] = saved.getAdapter().getItemCount();
            }
        });
        swipe(saved, saved.getChildAt(0));
        assertEquals(2 - notice[0], notice[1]);
        StandIns.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // After the swipe, the empty layout is back and the adapter holds no items.
        assertEquals(0, saved.getAdapter().getItemCount());
    }
}
