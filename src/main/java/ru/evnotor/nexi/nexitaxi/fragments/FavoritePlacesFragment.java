/*
 * Lists the user's saved favorite places from the local SQLite database and lets the user pick one
 * as the pickup or destination point of the order. A CursorLoader queries the favorites each time
 * the fragment resumes and again each time the adapter reports removed rows. onLoadFinished then
 * swaps the cursor into the adapter and switches between the list and the empty-state layout.
 * Tapping a row turns its cursor columns into a Place and sends it in a local "place_update"
 * broadcast, under a key chosen by the order parameter taken from the fragment arguments.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.FavoritesAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.evnotor.nexi.nexitaxi.views.SimpleItemTouchHelperCallback;

public class FavoritePlacesFragment extends Fragment implements SelectableAdapter.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {


    public static final String FRAGMENT_TAG = "FavoritePlacesFragment";
    private RecyclerView mRecyclerView;
    private FavoritesAdapter<Place> mAdapter;
    private ProgressBar mProgressBar;
    private LocalBroadcastManager mLocalBroadcastManager;
    private ItemTouchHelper mItemTouchHelper;
    private TextView mNoAddressTextView;
    private TextView mAddButton;
    private LinearLayout mEmptyLinearLayout;
    /**
     * Tells which end of the trip a picked place fills, From or To; onListItemClick uses it to
     * choose the broadcast extra key.
     */
    private Order.OrderParam orderParam;
    /**
     * Read from the "place_param" argument in onCreate and exposed through getPlaceParam and
     * setPlaceParam.
     */
    private Place.PlaceParam placeParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // getArguments() must be non-null, so the fragment has to be created with a Bundle holding
        // the integer extras "order_param" and "place_param"; getInt returns 0 for a missing key.
        int param = getArguments().getInt("order_param");
        setOrderParam(Order.OrderParam.valueOf(param));

        int placeParamValue = getArguments().getInt("place_param");
        setPlaceParam(Place.PlaceParam.valueOf(placeParamValue));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);

        mAdapter = new FavoritesAdapter<>(this);

        // Reload the list whenever an item is swiped away
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // Any removal the adapter reports, such as one made through
                // SimpleItemTouchHelperCallback, restarts the database query through update(), so
                // the list and the empty state match the stored favorites.
                update();
            }
        });

        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        // The list starts disabled and hidden, and the empty layout is gone, so only the progress
        // bar shows until onLoadFinished picks which view to reveal.
        mRecyclerView.setEnabled(false);
        mRecyclerView.setVisibility(View.INVISIBLE);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        // Swipe and drag gestures on the list go to the callback, which is wired to the same
        // adapter.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mProgressBar = view.findViewById(R.id.progressBar);
        mNoAddressTextView = view.findViewById(R.id.noAddressTextView);
        Typeface RobotoSlabRegular = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/RobotoSlab-Regular.ttf");
        String name = getString(R.string.YOU_HAVE_ADDED_YET_NO_ONE_ADDRESS);

        // Both spans cover the whole message, from 0 to its length, giving it the slab font and
        // the default accent color; SPAN_EXCLUSIVE_EXCLUSIVE keeps them from spreading to text
        // inserted at either edge.
        Spannable spannable = new SpannableString(name);
        int colorDefault = ContextCompat.getColor(getContext(), R.color.colorAccentDefault);
        spannable.setSpan(
                new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular),
                0, name.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan
                (new ForegroundColorSpan(colorDefault), 0, name.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mNoAddressTextView.setText(spannable);

        mAddButton = view.findViewById(R.id.addButton);

        mEmptyLinearLayout = view.findViewById(R.id.emptyLinearLayout);
        mEmptyLinearLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume runs the favorites query again, so the list reflects the database every time
        // the user comes back.
        update();
    }

    public void setOrderParam(Order.OrderParam orderParam) {
        this.orderParam = orderParam;
    }

    public Order.OrderParam getOrderParam() {
        return this.orderParam;
    }


    @Override
    public boolean onListItemClick(int position) {

        Place item = new Place();
        Cursor cursor = mAdapter.getItem(position);
        // If the adapter has no cursor, or the cursor is closed, nothing is broadcast and the tap
        // has no effect.
        if (cursor != null && !cursor.isClosed()) {
            String address = cursor.getString(cursor.getColumnIndex("address"));
            Double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
            Double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));

            item.setAddress(address);
            // An urgent order sends the street field: the stored address goes there, as
            // PlacesLoader does for predefined places.
            item.setStreet(address);
            // The provider name "loc" is only a label; the location carries just latitude and
            // longitude.
            Location loc = new Location("loc");
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            item.setLocation(loc);
            Intent intent = new Intent("place_update");
            // From puts the place under "address_from" and To under "address_to"; any other order
            // parameter sends the broadcast without a place.
            switch (orderParam) {
                case From:
                    intent.putExtra("address_from", item);
                    break;
                case To:
                    intent.putExtra("address_to", item);
                    break;
            }
            mLocalBroadcastManager.sendBroadcast(intent);
        }

        return false;
    }

    @Override
    public void onListItemLongClick(int position) {
    }

    public void setPlaceParam(Place.PlaceParam placeParam) {
        this.placeParam = placeParam;
    }

    public Place.PlaceParam getPlaceParam() {
        return this.placeParam;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored. The anonymous CursorLoader replaces the usual
        // content-resolver query with dbOpenHelper.fetchFavorites on the application's shared
        // database, run on the loader's background thread.
        return new CursorLoader(getContext()) {

            @Override
            public Cursor loadInBackground() {
                SQLiteDatabase db = NexiApplication.getDB();

                return dbOpenHelper.fetchFavorites(db);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The new cursor goes to the adapter first, and the view switch is then posted to the UI
        // queue. With at least one row, the list is shown and enabled; with a null or empty
        // cursor, the list is hidden and the empty layout appears. The progress bar is removed in
        // both cases.
        mAdapter.swapCursor(data);
        if (data != null && data.getCount() > 0) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    mRecyclerView.setEnabled(true);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyLinearLayout.setVisibility(View.GONE);
                }
            });
        } else {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    mRecyclerView.setEnabled(false);
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter so the adapter keeps no reference to data the
        // loader is releasing.
        mAdapter.swapCursor(null);
    }

    public void update() {
        // initLoader with id 0 creates the loader on the first call and reuses it afterwards
        // without reloading, so forceLoad is what makes the query run again on every resume or
        // removal.
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }


}
