/*
 * Robolectric tests that drive the main screen end to end against the services StandIns starts. No
 * JavaScript runs here, so MapPage plays the map page's part: it makes the bridge call and sends
 * the scheme URLs into the activity's WebView. The start helper keeps a fixed order: it reports
 * the page as started, waits for the tariff row, then sends the pickup address and waits for it to
 * appear. Assertions read the row's adapter, the order that NexiApplication's active profile
 * shares between screens, and the activities started through Robolectric shadows, whose results
 * are fed back with receiveResult.
 */
package ru.evnotor.nexi.nexitaxi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import ru.evnotor.nexi.nexitaxi.activities.CarouselActivity;
import ru.evnotor.nexi.nexitaxi.activities.MainActivity;
import ru.evnotor.nexi.nexitaxi.activities.NoInternetActivity;
import ru.evnotor.nexi.nexitaxi.adapters.CarouselAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.TariffsAdapter;
import ru.evnotor.nexi.nexitaxi.utils.RecyclerViewUtil;
import stubs.StandIns;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The Robolectric application: started() reads the activities launched through it, and the
     * connectivity test uses its system service and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each test meets freshly started StandIns before it builds any
        // activity.
        StandIns.start();
    }

    /** Runs the main looper, with its clock moving, until cond holds. */
    private static void waitFor(BooleanSupplier cond) {
        // Every poll advances the main looper's clock by 50 ms before testing cond, so handlers
        // posted with a delay can fire while the test waits; the StandIns loop decides when to
        // stop polling.
        StandIns.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return cond.getAsBoolean();
        });
    }

    /** MainActivity from intent, its page started, until the tariff row shows; the page then reports the centre's address. */
    private MainActivity start(Intent intent) throws IOException {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the page is driven.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = main.findViewById(R.id.webView);
        // The page is reported as started before anything waits on the screen; the tariff row wait
        // below comes only after it.
        MapPage.init(web);
        waitFor(() -> main.findViewById(R.id.tariffsRecyclerView).getVisibility() == View.VISIBLE);
        // The address URL is sent only once the row is visible, and the next wait holds until the
        // address text view is non-empty.
        MapPage.send(web, MapPage.address(55.752377, 37.619588));
        waitFor(() -> ((TextView) main.findViewById(R.id.addressTextView)).length() > 0);
        return main;
    }

    @Test
    public void startShowsStandInTariffsAndThePickupThePageReported() throws IOException {
        // A null intent builds the activity with no extras.
        MainActivity main = start(null);
        // Completing the splash video lets the check at the end find the video view GONE.
        MapPage.endSplash(main.findViewById(R.id.videoView));

        // the row holds one tariff of each class the taxi stand-in offers the app now
        Set<String> offered = new TreeSet<>();
        // Reads the same taxi.json resource and keeps the CategoryText of each tariff whose UniqId
        // begins with "Приложение "; the TreeSet drops repeated categories, leaving one entry per
        // class.
        JsonObject data = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/stubs/taxi.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (java.util.Map.Entry<String, JsonElement> t : data.getAsJsonObject("tariffs").entrySet()) {
            if (t.getValue().getAsJsonObject().get("UniqId").getAsString().startsWith("Приложение ")) {
                offered.add(t.getValue().getAsJsonObject().get("CategoryText").getAsString());
            }
        }
        RecyclerView row = main.findViewById(R.id.tariffsRecyclerView);
        TariffsAdapter tariffs = (TariffsAdapter) row.getAdapter();
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < tariffs.getActualItemCount(); i++) {
            shown.add(tariffs.getItem(i).getCategory());
        }
        // Equal sets alone would still pass if a category were shown twice; the count check below
        // also requires one card per category.
        assertEquals(offered, shown);
        assertEquals(offered.size(), tariffs.getActualItemCount());
        // The first laid-out card's text, taken from its first TextView depth-first when the card
        // is a group, must start with the class label.
        assertTrue(text(row.getChildAt(0)).startsWith(main.getString(R.string.classLabel)));

        // Comfort is preselected and titled; the map, the pickup and the controls are shown, the splash is gone
        Rate comfort = NexiApplication.getActiveProfile().getCurrentOrder().getCategory();
        // The preselected category is read from the profile's current order, which every screen
        // shares.
        assertEquals(Rate.RateType.Comfort, comfort.getRateType());
        // The title is the tariff label, a space, then the minimum amount with two decimals as
        // String.format renders it in the default locale.
        assertTrue(text(main.findViewById(R.id.title)).startsWith(main.getString(R.string.tarif) + " " + String.format("%.2f", comfort.getMinimumAmount())));
        String url = MapPage.address(55.752377, 37.619588);
        // Takes the name parameter out of the address URL, between "name=" and "&lat=", and
        // URL-decodes it; MapPage.enc wrote spaces as %20, which decoding turns back into spaces.
        String name = URLDecoder.decode(url.substring(url.indexOf("name=") + 5, url.indexOf("&lat=")), "UTF-8");
        assertEquals(name, text(main.findViewById(R.id.addressTextView)));
        // The same name must reach the order's pickup as well as the label.
        assertEquals(name, NexiApplication.getActiveProfile().getCurrentOrder().getFrom().getAddress());
        assertEquals(View.VISIBLE, main.findViewById(R.id.webView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nextButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.videoView).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp")
    public void tapOnASideCardSelectsItASecondTapOpensTheCarouselOnItAndTheCardChosenBecomesTheOrdersTariff() throws IOException {
        MainActivity main = start(null);
        RecyclerView row = main.findViewById(R.id.tariffsRecyclerView);
        TariffsAdapter tariffs = (TariffsAdapter) row.getAdapter();
        Rate selected = NexiApplication.getActiveProfile().getCurrentOrder().getCategory();
        // Walks the laid-out children from the left until one's tariff has the selected rate type;
        // card is a child index, which getChildAdapterPosition turns into an adapter position.
        int card = 0;
        while (tariffs.getItem(row.getChildAdapterPosition(row.getChildAt(card))).getRate().getRateType() != selected.getRateType()) card++;
        // the card right of the selected one is tapped: it is centred and its tariff selected
        int side = row.getChildAdapterPosition(row.getChildAt(card + 1));
        Rate.RateType picked = tariffs.getItem(side).getRate().getRateType();
        Views.tap(row, side);
        // The category is checked only after the scroll has stopped and RecyclerViewUtil finds the
        // tapped card in the centre.
        waitFor(() -> row.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && RecyclerViewUtil.getCenterView(row) == row.findViewHolderForAdapterPosition(side).itemView);
        assertEquals(picked, NexiApplication.getActiveProfile().getCurrentOrder().getCategory().getRateType());
        // The same card, now centred, is tapped again; this time CarouselActivity is started for a
        // result, carrying the rate type's ordinal under "tariff".
        Views.tap(row, side);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CarouselActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(picked.ordinal(), open.intent.getIntExtra("tariff", -1));

        // the carousel opens on the tapped card's class, and on Business when started with it
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class, open.intent).setup().get();
        assertEquals(picked, centred(carousel).getRate().getRateType());
        // A copy of the intent with "tariff" overridden by Business's ordinal checks that the
        // opening card comes from the extra.
        carousel = Robolectric.buildActivity(CarouselActivity.class, new Intent(open.intent).putExtra("tariff", Rate.RateType.Business.ordinal())).setup().get();
        assertEquals(Rate.RateType.Business, centred(carousel).getRate().getRateType());
        // started with no tariff, it opens on the first class
        assertEquals(Rate.RateType.Econom, centred(Robolectric.buildActivity(CarouselActivity.class).setup().get()).getRate().getRateType());
        RecyclerView cards = carousel.findViewById(R.id.recycler_view);
        // chosen is the card under the middle of the last carousel, the one opened on Business.
        View chosen = cards.findChildViewUnder(cards.getWidth() / 2f, cards.getHeight() / 2f);
        assertTrue(texts(chosen).contains(carousel.getString(R.string.classLabel) + " бизнес"));
        // it shows Business's own day price
        double dayPrice = 0;
        // The day price is the minimum amount of the full-tariff Business entry with working hours
        // 8 to 21; if several entries match, the last one wins, and 0 stays if none does.
        for (RosTaxiTariff t : NexiApplication.getActiveProfile().getTariffsFull()) {
            if (t.getRate().getRateType() == Rate.RateType.Business && t.getWorkStart() == 8 && t.getWorkEnd() == 21) dayPrice = t.getMinimumAmount();
        }
        // R.string.ROUB formatted with that price must appear among the card's texts.
        assertTrue(texts(chosen).contains(carousel.getString(R.string.ROUB, dayPrice)));
        // Choose must finish the carousel with RESULT_OK.
        chosen.findViewById(R.id.chooseButton).performClick();
        assertTrue(carousel.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(carousel).getResultCode());

        // receiveResult matches open.intent to main's request and calls main's onActivityResult
        // with the carousel's result intent.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(carousel).getResultIntent());
        Rate rate = NexiApplication.getActiveProfile().getCurrentOrder().getCategory();
        assertEquals(Rate.RateType.Business, rate.getRateType());
        // After the result, the title shows Business's minimum amount with two decimals.
        assertTrue(text(main.findViewById(R.id.title)).contains(String.format("%.2f", rate.getMinimumAmount())));
    }

    /** The tariff of the card in the carousel's centre, once it has settled; each tariff is laid out once. */
    private static RosTaxiTariff centred(CarouselActivity carousel) {
        RecyclerView cards = carousel.findViewById(R.id.recycler_view);
        // Waits only for scrolling to stop, polling in the same 50 ms looper steps.
        waitFor(() -> cards.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        Set<Integer> positions = new TreeSet<>();
        // Collecting the adapter positions into a set and comparing its size with the child count
        // asserts that no position is laid out twice.
        for (int i = 0; i < cards.getChildCount(); i++) positions.add(cards.getChildAdapterPosition(cards.getChildAt(i)));
        assertEquals(cards.getChildCount(), positions.size());
        // The centre card is the child covering the RecyclerView's midpoint.
        View centre = cards.findChildViewUnder(cards.getWidth() / 2f, cards.getHeight() / 2f);
        return ((CarouselAdapter) cards.getAdapter()).getItem(cards.getChildAdapterPosition(centre));
    }

    @Test
    public void lostNetworkOpensNoInternetAndItsReturnBringsTheMainScreenBack() throws IOException {
        start(null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION tells every receiver
        // registered for it that the connection is gone.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A condition that is already true runs a single 50 ms looper step, which gives the
        // broadcast time to be delivered and handled.
        waitFor(() -> true);
        // started drains the application's queue of started activities up to the first
        // NoInternetActivity.
        Intent open = started(NoInternetActivity.class);
        assertNotNull(open);

        NoInternetActivity noInternet = Robolectric.buildActivity(NoInternetActivity.class, open).setup().get();
        // The offline screen shows the number from R.string.nexi_phone.
        assertEquals(app.getString(R.string.nexi_phone), text(noInternet.findViewById(R.id.phone)));
        WebView web = noInternet.findViewById(R.id.webView);
        MapPage.bridge(web, false); // the page cannot start while offline: it is loaded again
        // With the bridge reporting failure, no start of MainActivity may be queued.
        assertNull(started(MainActivity.class));

        // Connected Wi-Fi network info is restored and announced with the same broadcast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MapPage.init(web); // online, the reloaded page starts
        waitFor(() -> true);
        Intent back = started(MainActivity.class);
        // The relaunch must carry FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The returned intent goes through the same start sequence as a fresh launch.
        MainActivity main = start(back);
        assertEquals(View.VISIBLE, main.findViewById(R.id.webView).getVisibility());
        assertTrue(text(main.findViewById(R.id.title)).startsWith(main.getString(R.string.tarif)));
    }

    /** The next activity started of that class (permission requests and others skipped), or null. */
    private Intent started(Class<?> c) {
        // Each call consumes intents from the application's queue, so those it skips, such as
        // permission requests, are gone for later calls; intents without a component are skipped
        // too.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    private static String text(View v) {
        // For a view that is not a TextView it returns the first text found depth-first in the
        // subtree, and throws IndexOutOfBoundsException when there is none.
        return v instanceof TextView ? ((TextView) v).getText().toString() : texts(v).get(0);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Recurses into the children in order, so texts come out depth-first with a parent's own
        // text before its children's.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
