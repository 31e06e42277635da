/*
 * Lists metro stations, airports or train stations for one end of the order and reports the tapped
 * place through a local broadcast. Each list is cached on the active profile. onResume shows the
 * cached list if there is one, and otherwise starts PlacesLoader, whose result is stored on the
 * profile and then shown. A tap sends a "place_update" intent whose extra key, address_from or
 * address_to, depends on the order end.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.AddressSearchAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.loaders.PlacesLoader;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;

public class PredefinedPlacesFragment extends Fragment implements SelectableAdapter.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Place>> {
    public static final String FRAGMENT_TAG = "PredefinedPlacesFragment";

    private Order.OrderParam orderParam;
    private Place.PlaceParam placeParam;
    private AddressSearchAdapter<Place> mAdapter;
    private LocalBroadcastManager mLocalBroadcastManager;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so each item tap can send its broadcast without looking up the manager again.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        // Both arguments are written by PlaceFragment before the transaction. A missing key reads
        // as 0.
        int param = getArguments().getInt(PlaceFragment.ORDER_PARAM);
        setOrderParam(Order.OrderParam.valueOf(param));
        param = getArguments().getInt(PlaceFragment.PLACE_PARAM);
        setPlaceParam(Place.PlaceParam.valueOf(param));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        // Reuses the nearby layout, which must contain the list and progressBar ids.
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

        // Stays null for a category outside these three, or when nothing is cached yet. Either way
        // the loader runs.
        List<Place> places = null;
        switch (placeParam) {
            case Metro:
                places = NexiApplication.getActiveProfile().getMetroStations();
                break;
            case Airport:
                places = NexiApplication.getActiveProfile().getAirports();
                break;
            case Train:
                places = NexiApplication.getActiveProfile().getTrainStations();
                break;
        }
        if(places == null) {
            // Loader id 0 is reused if it already exists. forceLoad starts a fresh load on every
            // resume that finds no cached list.
            getLoaderManager().initLoader(0, null, this).forceLoad();
        } else {
            // The progress bar is hidden and the list enabled only once data is available.
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setEnabled(true);

            mAdapter.refill(places);
        }
    }

    public void setOrderParam(Order.OrderParam orderParam) {
        this.orderParam = orderParam;
    }

    public Order.OrderParam getOrderParam() {
        return orderParam;
    }

    @Override
    public boolean onListItemClick(int position) {
        Place place = mAdapter.getItem(position);

        // For an order end other than From or To, the broadcast goes out with no place extra.
        Intent intent = new Intent("place_update");
        switch (orderParam) {
            case From:
                intent.putExtra("address_from", place);
                break;
            case To:
                intent.putExtra("address_to", place);
                break;
            default:
                break;
        }
        mLocalBroadcastManager.sendBroadcast(intent);

        return false;
    }

    @Override
    public void onListItemLongClick(int position) {/* DO NOTHING */}

    public void setPlaceParam(Place.PlaceParam placeParam) {
        this.placeParam = placeParam;
    }

    public Place.PlaceParam getPlaceParam() {
        return placeParam;
    }

    @Override
    public Loader<List<Place>> onCreateLoader(int id, Bundle args) {
        // The loader gets the category as an ordinal.
        return new PlacesLoader(getContext(), placeParam.ordinal());
    }

    @Override
    public void onLoadFinished(Loader<List<Place>> loader, final List<Place> data) {
        // Posted to the progress bar's queue, so the profile and views are updated there and not
        // inside the loader callback.
        mProgressBar.post(new Runnable() {
            @Override
            public void run() {
                switch (placeParam) {
                    case Metro:
                        // The result is cached even when it is null. In that case the next
                        // onResume finds no list and loads again.
                        NexiApplication.getActiveProfile().setMetroStations(data);
                        break;
                    case Airport:
                        NexiApplication.getActiveProfile().setAirports(data);
                        break;
                    case Train:
                        NexiApplication.getActiveProfile().setTrainStations(data);
                        break;
                }
                mProgressBar.setVisibility(View.GONE);
                mRecyclerView.setEnabled(true);

                // On null data the old rows stay and only an error toast is shown.
                if(data != null) {
                    mAdapter.refill(data);
                } else {
                    Toast.makeText(getContext(), R.string.MINDLESS_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<Place>> loader) {/* DO NOTHING */}
}
