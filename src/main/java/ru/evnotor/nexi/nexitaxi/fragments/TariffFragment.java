package ru.evnotor.nexi.nexitaxi.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavia.rostaxiclient.Rate;

import ru.evnotor.nexi.nexitaxi.R;

/**
 * Prices of one tariff class on two tabs: page 0 in the city, page 1 to and from the airports.
 * Takes the class as the RateType ordinal in the "tariff" argument; setRate shows another class.
 */
public class TariffFragment extends Fragment implements View.OnClickListener {

    private Rate rate;
    private int page;
    private View mCityTab;
    private View mAirportTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rate == null)
            rate = new Rate(getArguments().getInt("tariff"));
        View view = inflater.inflate(R.layout.fragment_tariff, container, false);
        mCityTab = view.findViewById(R.id.cityTab);
        mCityTab.setOnClickListener(this);
        mAirportTab = view.findViewById(R.id.airportTab);
        mAirportTab.setOnClickListener(this);
        showPage(page);
        return view;
    }

    @Override
    public void onClick(View v) {
        showPage(v == mAirportTab ? 1 : 0);
    }

    public void setRate(Rate rate) {
        this.rate = rate;
        if (getView() != null)
            showPage(page);
    }

    private void showPage(int page) {
        this.page = page;
        mCityTab.setSelected(page == 0);
        mAirportTab.setSelected(page == 1);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.tariffPageContainer, TariffPageFragment.newInstance(rate, page))
                .commitAllowingStateLoss();
    }
}
