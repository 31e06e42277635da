/*
 * The TextWatcher starts a YandexMaps lookup for each edit. Replies arrive through the
 * YandexMapsListener methods, which move to the UI thread before showFound hides the spinner and
 * refills the adapter. A row tap comes back through SelectableAdapter.OnItemClickListener, and the
 * tapped Place becomes the activity's result.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.AddressSearchAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMaps;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMapsListener;

/**
 * Address search for the pickup ("orderparam" From) or the destination: each edit of the text is
 * geocoded and every address found is listed. Picking it returns RESULT_OK with the Place under
 * "address_from" or "address_to" and the caller's "request_code".
 */
public class AddressSearchActivity extends BaseActivity implements YandexMapsListener,
        SelectableAdapter.OnItemClickListener {

    private Order.OrderParam orderParam;
    private int requestCode;
    private AddressSearchAdapter<Place> mAdapter;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);

        Intent intent = getIntent();
        orderParam = Order.OrderParam.valueOf(intent.getIntExtra("orderparam", 0));
        // request_code is kept only so it can be echoed in the result Intent.
        requestCode = intent.getIntExtra("request_code", 0);

        mAdapter = new AddressSearchAdapter<>(this);
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mProgressBar = findViewById(R.id.progressBar);

        EditText searchEditText = findViewById(R.id.searchEditText);
        // The initial text is set before the watcher is added, so it does not start a search; only
        // later edits do.
        searchEditText.setText(intent.getStringExtra("address_text"));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts its own lookup, and whichever reply arrives last fills the
                // list.
                mProgressBar.setVisibility(View.VISIBLE);
                // The lookup is given a fixed point, ActiveProfile's Moscow centre, not the
                // device's position.
                Location near = new Location("loc");
                near.setLatitude(ActiveProfile.MOSCOW_CENTER_LATITUDE);
                near.setLongitude(ActiveProfile.MOSCOW_CENTER_LONGITUDE);
                new YandexMaps().getAddressesBy(s.toString(), near, AddressSearchActivity.this);
            }
        });
    }

    /**
     * Single-place replies are not used by this screen.
     */
    @Override
    public void onSuccessResponse(Place place) {
    }

    @Override
    public void onSuccessResponse(final ArrayList<Place> places) {
        // runOnUiThread lets the listener be called from any thread, while views are only touched
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFound(places);
            }
        });
    }

    @Override
    public void onFailure(int statusCode) {
        // No answer (an empty answer comes as an empty list): the list is emptied.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFound(new ArrayList<Place>());
            }
        });
    }

    /**
     * Both reply paths end here, so the spinner shown in afterTextChanged is hidden however a
     * lookup ends.
     */
    private void showFound(ArrayList<Place> found) {
        mProgressBar.setVisibility(View.GONE);
        mAdapter.refill(found);
    }

    @Override
    public boolean onListItemClick(int position) {
        Intent data = new Intent();
        // Place is Parcelable, so it travels in the result Intent. The extra's key tells the
        // caller which end of the trip was chosen.
        data.putExtra(orderParam == Order.OrderParam.From ? "address_from" : "address_to", mAdapter.getItem(position));
        data.putExtra("request_code", requestCode);
        setResult(RESULT_OK, data);
        finish();
        // AddressSearchAdapter ignores this return value.
        return false;
    }

    @Override
    public void onListItemLongClick(int position) {
    }
}
