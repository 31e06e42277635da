/*
 * Lets the user pick a tariff from a vertical, zooming carousel and hands it back to the caller as
 * an activity result. The starting tariff comes in as an int under "tariff", and the carousel
 * scrolls to its position. A click returns the adapter's RosTaxiTariff under the same key with
 * RESULT_OK; leaving any other way yields RESULT_CANCELED.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.CarouselAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;

public class CarouselActivity extends AppCompatActivity implements SelectableAdapter.OnItemClickListener
{
    private RecyclerView mTariffsDescRecyclerView;
    private CarouselAdapter mAdapter;
    /** The caller's tariff; the first class when started with none. */
    private Rate rate = new Rate(0);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carousel);

        // Bundle.getInt yields 0 when the key is missing, which gives the same starting tariff as
        // having no extras.
        if(savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            if(extras != null)
            {
                rate = new Rate(extras.getInt("tariff"));
            }
        }
        else
        {
            rate = new Rate(savedInstanceState.getInt("tariff"));
        }

        // Default result, so closing with back reports a cancel. Only onListItemClick overwrites
        // it.
        setResult(RESULT_CANCELED);

        final CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.VERTICAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        mTariffsDescRecyclerView = findViewById(R.id.recycler_view);
        mTariffsDescRecyclerView.setLayoutManager(layoutManager);
        mTariffsDescRecyclerView.setHasFixedSize(true);

        mAdapter = new CarouselAdapter(this);
        mTariffsDescRecyclerView.setAdapter(mAdapter);
        // enable center post scrolling
        mTariffsDescRecyclerView.addOnScrollListener(new CenterScrollListener());

        // Starts the carousel centred on the caller's tariff, using the rate type's ordinal as the
        // item position.
        layoutManager.smoothScrollToPosition(mTariffsDescRecyclerView, new RecyclerView.State(),
                rate.getRateType().ordinal());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the ordinal, the same int form that onCreate reads back through new Rate(int).
        outState.putInt("tariff", rate.getRateType().ordinal());
    }

    @Override
    public boolean onListItemClick(int position)
    {
        final Intent data = new Intent();
        RosTaxiTariff rosTaxiTariff = mAdapter.getItem(position);
        // The result carries the tariff object itself, not the int index that came in under the
        // same key.
        data.putExtra("tariff", rosTaxiTariff);

        setResult(RESULT_OK, data);
        finish();
        return true;
    }

    @Override
    public void onListItemLongClick(int position)
    {

    }
}
