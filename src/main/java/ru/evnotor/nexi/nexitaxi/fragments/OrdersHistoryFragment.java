/*
 * Shows the active profile's orders as a divided list and opens OrderHistoryActivity for a tapped
 * order. While the fragment is resumed, it listens for the local "orders_update" broadcast, which
 * reloads the list from the profile. It also watches scrolling, so that starting a drag calls
 * toggleView on the hosting ProfileActivity. The receiver and the scroll listener are added in
 * onResume and removed in onPause, so they are active only between those two calls.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.activities.OrderHistoryActivity;
import ru.evnotor.nexi.nexitaxi.activities.ProfileActivity;
import ru.evnotor.nexi.nexitaxi.adapters.OrdersHistoryAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.views.DividerItemDecoration;

public class OrdersHistoryFragment extends Fragment implements SelectableAdapter.OnItemClickListener {

    public static final String FRAGMENT_TAG = "OrdersHistoryFragment";
    /**
     * Action of the local broadcast that makes this list reload its orders from the active
     * profile.
     */
    public static final String ORDERS_UPDATE_TAG = "orders_update";
    private RecyclerView mRecyclerView;
    private OrdersHistoryAdapter mAdapter;
    private ProgressBar mProgressBar;
    private LocalBroadcastManager mLocalBroadcastManager;
    private RecyclerView.OnScrollListener mRecyclerViewScrollListener;
    private BroadcastReceiver mUpdateOrdersHistoryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    // Posted through the progress bar so the refill runs on the UI thread; the
                    // orders are read again from the profile, not from the intent.
                    mAdapter.refill(NexiApplication.getActiveProfile().getOrders());
                }
            });
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_orders_history, container, false);

        mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                // Only the change into the dragging state counts, so one drag gives one toggleView
                // call, not one call per scroll event.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING)
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            ProfileActivity profileActivity;

                            // The host must be a ProfileActivity or the cast throws; getActivity()
                            // returns null once the fragment is detached, and the check covers
                            // that case.
                            profileActivity = (ProfileActivity) getActivity();

                            if (profileActivity != null) {
                                profileActivity.toggleView();
                            }
                        }
                    });
            }
        };

        mAdapter = new OrdersHistoryAdapter(this);
        final ArrayList<Order> orders = NexiApplication.getActiveProfile().getOrders();
        // A null order list leaves the adapter empty until the first update broadcast arrives.
        if (orders != null) {
            mAdapter.refill(orders);
        }

        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mRecyclerView.setAdapter(mAdapter);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
                R.drawable.divider);
        mRecyclerView.addItemDecoration(itemDecoration);

        mProgressBar = view.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The manager is obtained here rather than in onCreate, and onPause relies on this call
        // having set it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ORDERS_UPDATE_TAG);
        mLocalBroadcastManager.registerReceiver(mUpdateOrdersHistoryBroadcastReceiver, filter);
        mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so the receiver and the
        // listener are not added a second time when the fragment resumes again.
        mLocalBroadcastManager.unregisterReceiver(mUpdateOrdersHistoryBroadcastReceiver);
        mRecyclerView.removeOnScrollListener(mRecyclerViewScrollListener);
    }

    @Override
    public boolean onListItemClick(int position) {
        Order order = mAdapter.getItem(position);

        Intent i = new Intent(getContext(), OrderHistoryActivity.class);
        // The Order travels as an intent extra, so it has to be Serializable or Parcelable.
        i.putExtra("order", order);
        startActivity(i);
        return false;
    }

    @Override
    public void onListItemLongClick(int position) {

    }
}
