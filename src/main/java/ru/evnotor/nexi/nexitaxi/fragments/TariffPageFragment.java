/*
 * Shows one page of tariffs limited to a single rate type. Whenever the user starts dragging the
 * list, it asks the hosting ProfileActivity to toggle a view. newInstance stores the rate type
 * ordinal and the page number in the arguments. onCreateView rebuilds a Rate from that ordinal,
 * keeps the matching tariffs from the profile's full list and passes them to TariffAdapter. The
 * scroll listener is attached only between onResume and onPause.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import java.util.ArrayList;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.activities.ProfileActivity;
import ru.evnotor.nexi.nexitaxi.adapters.TariffAdapter;

public class TariffPageFragment extends Fragment {
    private static final String PAGE_PARAM = "page";

    private int page;
    private Rate rate;
    private RecyclerView mRecyclerView;
    private TariffAdapter mAdapter;
    private RecyclerView.OnScrollListener mRecyclerViewScrollListener;

    /**
     * Arguments exist only when the fragment is built here, since onCreateView reads "tariff" and
     * the page key. The given rate needs a non-null rate type.
     */
    public static TariffPageFragment newInstance(Rate rate, int page) {
        TariffPageFragment fragment = new TariffPageFragment();
        Bundle args = new Bundle();
        args.putInt("tariff", rate.getRateType().ordinal());
        args.putInt(PAGE_PARAM, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the rate type survives in the arguments, so the Rate is rebuilt from its ordinal.
        rate = new Rate(getArguments().getInt("tariff"));
        page = getArguments().getInt(PAGE_PARAM);

        View view = inflater.inflate(R.layout.fragment_tariff_page, container, false);

        ArrayList<RosTaxiTariff> tariffsList = new ArrayList<>();
        // A null full list leaves the adapter empty.
        ArrayList<RosTaxiTariff> tariffs = NexiApplication.getActiveProfile().getTariffsFull();
        if(tariffs != null) {
            for (RosTaxiTariff tariff : tariffs) {
                // Matches by rate type alone. For example, 5 tariffs of which 2 share this type
                // give 2 rows.
                if (tariff.getRate().getRateType() == rate.getRateType()) {
                    tariffsList.add(tariff);
                }
            }
        }

        mAdapter = new TariffAdapter(tariffsList, rate, page);

        // Fires once each time a drag begins, not on every scrolled pixel.
        mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The host must be a ProfileActivity, otherwise the cast throws.
                            // Posting defers the toggle until after the scroll callback, and the
                            // null check covers a detach in between.
                            ProfileActivity activity = (ProfileActivity) getActivity();
                            if (activity != null) {
                                activity.toggleView();
                            }
                        }
                    });
                }
            }
        };

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed in onPause, so repeated resumes do not stack duplicate listeners.
        mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        mRecyclerView.removeOnScrollListener(mRecyclerViewScrollListener);
    }
}
