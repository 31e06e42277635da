/*
 * Shows addresses near the current order's location, fetched through YandexMaps, and lets the user
 * pick one as the pickup or destination point. Each resume starts a search from the order's
 * location, or from fixed fallback coordinates when the order has none, while a progress bar
 * covers the disabled list. Results and failures come back through the YandexMapsListener
 * callbacks, which post their UI changes to the view queue. A tapped place is sent in a local
 * "place_update" broadcast under the key picked by the order parameter.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.AddressSearchAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMaps;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMapsListener;

public class NearByFragment extends Fragment implements YandexMapsListener,
        SelectableAdapter.OnItemClickListener {

    public static final String FRAGMENT_TAG = "NearByFragment";
    private RecyclerView mRecyclerView;
    private AddressSearchAdapter<Place> mAdapter;
    private ProgressBar mProgressBar;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Order.OrderParam orderParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Requires arguments holding an integer "order_param", which decides whether a picked
        // place fills the From or the To end of the order.
        int param = getArguments().getInt("order_param");
        setOrderParam(Order.OrderParam.valueOf(param));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);

        mAdapter = new AddressSearchAdapter<>(this);

        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        mProgressBar = view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        onLocationSearch();
    }

    private void onLocationSearch() {
        final Location loc = new Location("loc");
        // Requires an active profile with a current order; only that order's location may be null.
        Location curLocation = NexiApplication.getActiveProfile()
                .getCurrentOrder()
                .getLocation();
        if (curLocation != null) {
            // set() copies the fields into the separate Location, so the search does not work on
            // the order's own object.
            loc.set(curLocation);
        } else {
            // Fall back to central Moscow when the order has no location
            loc.setLatitude(ActiveProfile.MOSCOW_CENTER_LATITUDE);
            loc.setLongitude(ActiveProfile.MOSCOW_CENTER_LONGITUDE);
        }
        // Posted so the change runs on the UI thread; the list stays disabled until one of the
        // callbacks enables it again.
        mProgressBar.post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
                mRecyclerView.setEnabled(false);
            }
        });
        // A new YandexMaps is created for each search, with this fragment passed as the listener
        // that receives the result.
        YandexMaps ym = new YandexMaps();
        ym.getAddressesBy(loc, this);
    }

    public void setOrderParam(Order.OrderParam orderParam) {
        this.orderParam = orderParam;
    }

    public Order.OrderParam getOrderParam() {
        return this.orderParam;
    }

    @Override
    public void onSuccessResponse(Place place) {
        // not implemented
    }


    @Override
    public void onSuccessResponse(final ArrayList<Place> places) {
        mProgressBar.post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                // refill replaces the adapter's items with the returned places, and the list is
                // then enabled again.
                mAdapter.refill(places);
                mRecyclerView.setEnabled(true);
            }
        });
    }

    @Override
    public void onFailure(int statusCode) {
        mProgressBar.post(new Runnable() {
            @Override
            public void run() {
                // On failure the adapter is left untouched, so earlier results stay visible, and
                // the list is enabled again before a generic error toast is shown.
                mProgressBar.setVisibility(View.GONE);
                mRecyclerView.setEnabled(true);
                Toast.makeText(getContext(),
                        R.string.MINDLESS_ERROR_MESSAGE,
                        Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public boolean onListItemClick(int position) {
        // Works like the favorites list: the adapter's Place goes under "address_from" or
        // "address_to", and any other order parameter sends the broadcast without a place.
        final Place item = mAdapter.getItem(position);

        Intent intent = new Intent("place_update");
        switch (orderParam) {
            case From:
                intent.putExtra("address_from", item);
                break;
            case To:
                intent.putExtra("address_to", item);
                break;
        }
        mLocalBroadcastManager.sendBroadcast(intent);

        return false;
    }

    @Override
    public void onListItemLongClick(int position) {
    }
}
