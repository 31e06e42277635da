/*
 * Checks pieces the order screens share: Place's parcel and JSON forms, the text DatePicker
 * produces, CancelOrderAdapter's single-choice selection and BillActivity's alert dialog
 * fragments. Each test builds its subject directly, drives views through Robolectric's main looper
 * and shares no state with the others.
 */
package ru.evnotor.nexi.nexitaxi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.evnotor.nexi.nexitaxi.activities.BillActivity;
import ru.evnotor.nexi.nexitaxi.adapters.CancelOrderAdapter;
import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragment;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.views.DatePicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: rules of Place, DatePicker and SelectableAdapter that the order jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /** An order comes back parcelled from sign-in and is then placed: every field must survive. */
    @Test
    public void placeParcelKeepsEveryField() {
        // Every field set here is checked after the round trip, including the airport flag and
        // both coordinates.
        Place place = new Place("Тверская улица, 7", 55.757, 37.613);
        place.setCity("Москва");
        place.setStreet("Тверская улица");
        place.setHouse("7");
        place.setComment("второй подъезд");
        place.setIsAirport(true);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(place, 0);
        // Reading must start where writing started; without rewinding, readParcelable would begin
        // past the written data.
        parcel.setDataPosition(0);
        // Place's class loader is passed so the parcel can resolve the Place class it wrote.
        Place back = parcel.readParcelable(Place.class.getClassLoader());
        parcel.recycle();

        assertEquals("Тверская улица, 7", back.getAddress());
        assertEquals("Москва", back.getCity());
        assertEquals("Тверская улица", back.getStreet());
        assertEquals("7", back.getHouse());
        assertEquals("второй подъезд", back.getComment());
        assertTrue(back.isAirport());
        assertEquals(55.757, back.getLocation().getLatitude(), 1e-9);
        assertEquals(37.613, back.getLocation().getLongitude(), 1e-9);
        assertTrue(back.isValid());

        // An empty place (Order.clearOrder's destination) has no location and stays so.
        parcel = Parcel.obtain();
        // This goes through writeToParcel and CREATOR directly, without the class name that
        // writeParcelable adds.
        new Place().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Place empty = Place.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNull(empty.getLocation());
        assertFalse(empty.isValid());
        assertFalse(empty.isAirport());

        // Orders are written with gson.toJson: the Location stays out.
        String json = new Gson().toJson(place);
        // "ocation" matches both "location" and "Location", so the check holds whatever case a key
        // might use.
        assertTrue(json, json.contains("Тверская улица, 7") && !json.contains("ocation"));
    }

    /** The picker's text is what OrderParamsActivity, BillActivity and the history parse back. */
    @Test
    public void datePickerStringParsesBackWithTheScreensPattern() throws Exception {
        // The picker's three NumberPickers are set by child index: 2 for the day offset, then hour
        // 14 and minute 5, which the checks below expect.
        DatePicker picker = new DatePicker(RuntimeEnvironment.getApplication(), null);
        ((NumberPicker) picker.getChildAt(0)).setValue(2);
        ((NumberPicker) picker.getChildAt(1)).setValue(14);
        ((NumberPicker) picker.getChildAt(2)).setValue(5);

        // The pattern gives day, full Russian month name, year, the literal "в", then hours and
        // minutes, and is parsed in GMT+03:00 like the expected calendar.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy в HH:mm", new Locale("ru", "RU"));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        String text = picker.getStringRepresentation();
        Calendar parsed = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00"));
        parsed.setTime(sdf.parse(text));

        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00"));
        // Day value 2 is compared with today plus two days, by year and day of year, so a month or
        // year boundary still compares correctly.
        expected.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(text, expected.get(Calendar.YEAR), parsed.get(Calendar.YEAR));
        assertEquals(text, expected.get(Calendar.DAY_OF_YEAR), parsed.get(Calendar.DAY_OF_YEAR));
        assertEquals(14, parsed.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, parsed.get(Calendar.MINUTE));
        // The minute 5 must appear zero-padded as 05, and the month as Cyrillic letters.
        assertTrue(text, text.matches("\\d{1,2} \\p{IsCyrillic}+ \\d{4} в 14:05"));
    }

    /** Mode 1 (cancel reasons, places, ages): a tap leaves exactly the tapped row selected. */
    @Test
    public void cancelReasonsAreSingleChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> countsSeenByListener = new ArrayList<>();
        // A one-element array lets the listener, created before the adapter exists, read the
        // adapter's selection count.
        final CancelOrderAdapter[] adapter = new CancelOrderAdapter[1];
        adapter[0] = new CancelOrderAdapter(new SelectableAdapter.OnItemClickListener() {
            @Override
            public boolean onListItemClick(int position) {
                countsSeenByListener.add(adapter[0].getSelectedItemCount());
                return false;
            }

            @Override
            public void onListItemLongClick(int position) {
            }
        });
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter[0]);
        // Attaching the list to the activity lays it out, so view holders exist for positions 2
        // and 4.
        activity.setContentView(list);
        shadowOf(getMainLooper()).idle();

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        ImageView icon2 = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.paramImageView);
        // A selected row shows its icon with a colour filter.
        assertNotNull(icon2.getColorFilter());

        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        // Tapping row 4 twice must leave it selected: a second tap on the selected row does not
        // clear it.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList(4), adapter[0].getSelectedItems());
        assertTrue(adapter[0].isSelected(4) && !adapter[0].isSelected(2));
        // The listener ran on all three taps and saw exactly one selected row each time, so the
        // selection is updated before the listener is called.
        assertEquals(Arrays.asList(1, 1, 1), countsSeenByListener);
        // The row that lost the selection was rebound without its tint.
        View row2 = list.findViewHolderForAdapterPosition(2).itemView;
        assertNull(((ImageView) row2.findViewById(R.id.paramImageView)).getColorFilter());
    }

    /** J9: a bill for an unknown order shows dialog 12 on each resume, once, even after the state is saved. */
    @Test
    public void dialogShownOnceAndSafeAfterStateSave() {
        // A BillActivity built with no order is the unknown-order case; the pause and resume must
        // not add a second dialog.
        ActivityController<BillActivity> bill = Robolectric.buildActivity(BillActivity.class).setup();
        bill.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, countAlertDialogs(bill.get()));

        // After the state is saved, showDialogById(-11) still adds a dialog fragment without
        // throwing, raising the count to 2.
        bill.pause().stop().saveInstanceState(new Bundle());
        bill.get().showDialogById(-11);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, countAlertDialogs(bill.get()));
    }

    private static int countAlertDialogs(BillActivity activity) {
        // Counts only AlertDialogFragment instances among the support fragment manager's
        // fragments.
        int count = 0;
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof AlertDialogFragment)
                count++;
        return count;
    }
}
