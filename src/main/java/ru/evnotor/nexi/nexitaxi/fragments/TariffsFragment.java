/*
 * Shows the active profile's tariffs in a horizontal carousel and keeps the selected tariff's rate
 * in a child TariffFragment placed in innerContainer. Items shrink toward MIN_SCALE_VALUE the
 * further they sit from the centre. When a scroll settles, or when an item is tapped, the list
 * snaps that item to the middle and calls setCurrentPosition. onCreateView first wires the
 * listeners, then posts a task that fills the adapter, centres the Comfort tariff, adds the
 * TariffFragment and shows the list. setCurrentPosition later pushes each new selection into that
 * fragment by its tag, and two overlaid edge views draw white fades whose size comes from the
 * list's measured size.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import java.util.ArrayList;

import org.solovyev.android.views.llm.LinearLayoutManager;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.TariffsDescAdapter;
import ru.evnotor.nexi.nexitaxi.listeners.RecyclerItemClickListener;
import ru.evnotor.nexi.nexitaxi.listeners.WindowFocusChangedListener;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.utils.RecyclerViewUtil;

public class TariffsFragment extends Fragment implements WindowFocusChangedListener{
    public final static String FRAGMENT_TAG = "TariffsFragment";
    /**
     * Off-centre items are drawn at 0.75 of full size, so SCALE_DELTA_VALUE (0.25) is the range
     * that the centring offset scales between minimum and full size.
     */
    public final static float MIN_SCALE_VALUE = 0.75f;
    public final static float SCALE_DELTA_VALUE = 1 - MIN_SCALE_VALUE;

    protected RecyclerView mTariffsRecyclerView;
    protected TariffsDescAdapter mTariffsAdapter;
    protected LinearLayoutManager mTariffsLayoutManager;

    /**
     * Holds an adapter row, not an index into the tariff list. It starts at 0, so a first
     * setCurrentPosition(0) is treated as no change and posts nothing.
     */
    private int currentPosition;
    private View mLeftShadowView;
    private View mRightShadowView;
    private Typeface RobotoSlabLight;
    private Typeface RobotoSlabBold;

    public TariffsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        RobotoSlabLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Light.ttf");
        RobotoSlabBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Bold.ttf");


        View view = inflater.inflate(R.layout.fragment_tariffs, container, false);

        mTariffsRecyclerView = view.findViewById(R.id.tariffsRecyclerView);
        mTariffsAdapter = new TariffsDescAdapter();
        mTariffsRecyclerView.setAdapter(mTariffsAdapter);
        mTariffsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mTariffsRecyclerView.setLayoutManager(mTariffsLayoutManager);
        // A tap centres the tapped item and records its adapter position, the same two steps the
        // idle-scroll handler takes.
        mTariffsRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        RecyclerViewUtil.scrollToView(mTariffsRecyclerView, view);
                        setCurrentPosition(position);
                    }
                })
        );
        mTariffsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a scroll that has fully stopped snaps, so the list always comes to rest
                // with one item centred.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View child = RecyclerViewUtil.getCenterView(mTariffsRecyclerView);
                    RecyclerViewUtil.scrollToView(mTariffsRecyclerView, child);
                    int pos = mTariffsRecyclerView.getChildAdapterPosition(child);

                    // getChildAdapterPosition gives NO_POSITION for a child whose adapter position
                    // is unknown, and the recorded selection is left unchanged then.
                    if(pos != RecyclerView.NO_POSITION) {
                        setCurrentPosition(pos);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This reads child 0 without a null check, so it assumes at least one child is
                // laid out whenever a scroll is reported. centeredItemLeft is the left edge of
                // a centred item. For example, with a 1080 px list and 360 px
                // items it is (1080-360)/2 = 360.
                final int childCount = mTariffsRecyclerView.getChildCount();
                int itemWidth = mTariffsRecyclerView.getChildAt(0).getWidth();
                int centeredItemLeft = (mTariffsRecyclerView.getWidth() - itemWidth) / 2;
                View child;

                // Items left of the centre slot scale from 1 down to 0.75 over one item width. For
                // example, with a 1080 px list, 360 px items and centeredItemLeft 360, left 180
                // gives offset 0.5 and scale 0.875, and left 0 or less gives 0.75. Items to the
                // right use 1080-360 = 720 as the far edge: left 540 gives offset 0.5 and scale
                // 0.875, and left 720 or more keeps offset 0 and scale 0.75.
                for (int j = 0; j < childCount; j++) {
                    child = recyclerView.getChildAt(j);
                    // The pivot is at the bottom centre, so items shrink toward their bottom edge
                    // and keep a common baseline.
                    child.setPivotX(child.getWidth() / 2);
                    child.setPivotY(child.getHeight());
                    float offset = 0;// 0 to 1
                    if (child.getLeft() <= centeredItemLeft) {
                        if (child.getLeft() >= centeredItemLeft - child.getWidth()) offset = (centeredItemLeft - child.getLeft()) * 1.0F / child.getWidth();
                        else offset = 1.0f;
                        child.setScaleX(1 - offset * SCALE_DELTA_VALUE);
                        child.setScaleY(1 - offset * SCALE_DELTA_VALUE);
                    } else {
                        if (child.getLeft() <= (recyclerView.getWidth() - centeredItemLeft)) offset = (recyclerView.getWidth() - centeredItemLeft - child.getLeft()) * 1.0F / child.getWidth();
                        child.setScaleX(MIN_SCALE_VALUE + offset * SCALE_DELTA_VALUE);
                        child.setScaleY(MIN_SCALE_VALUE + offset * SCALE_DELTA_VALUE);
                    }
                }
            }
        });
        // Before any scroll, onScrolled has not scaled anything yet, so after each layout the side
        // items are shrunk to 0.75 here. With fewer than three children only the second one is
        // shrunk; with three or more, the first and third are, and later children are left
        // unchanged. Pivot X is not set, so it stays at the view's default centre.
        mTariffsRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                if(mTariffsRecyclerView.getChildCount() < 3) {
                    if(mTariffsRecyclerView.getChildAt(1) != null) {
                        View view = mTariffsRecyclerView.getChildAt(1);
                        view.setPivotY(view.getHeight());
                        view.setScaleX(MIN_SCALE_VALUE);
                        view.setScaleY(MIN_SCALE_VALUE);
                    }
                }
                else {
                    if (mTariffsRecyclerView.getChildAt(0) != null) {
                        View view = mTariffsRecyclerView.getChildAt(0);
                        view.setPivotY(view.getHeight());
                        view.setScaleX(MIN_SCALE_VALUE);
                        view.setScaleY(MIN_SCALE_VALUE);
                    }
                    if (mTariffsRecyclerView.getChildAt(2) != null) {
                        View view = mTariffsRecyclerView.getChildAt(2);
                        view.setPivotY(view.getHeight());
                        view.setScaleX(MIN_SCALE_VALUE);
                        view.setScaleY(MIN_SCALE_VALUE);
                    }
                }
            }
        });

        // The list has not been measured yet, so these edge views start 30 px wide with a height
        // of 0. They stay hidden until updateRecyclerViewShadow gives them real sizes.
        mLeftShadowView = new View(getContext());
        LinearLayout.LayoutParams leftShadowParams = new LinearLayout.LayoutParams(30, mTariffsRecyclerView.getHeight());
        mLeftShadowView.setLayoutParams(leftShadowParams);
        ((FrameLayout)view.findViewById(R.id.rootFragment)).addView(mLeftShadowView);
        mLeftShadowView.setVisibility(View.INVISIBLE);

        mRightShadowView = new View(getContext());
        LinearLayout.LayoutParams rightShadowParams = new LinearLayout.LayoutParams(30, mTariffsRecyclerView.getHeight());
        mRightShadowView.setLayoutParams(rightShadowParams);
        ((FrameLayout)view.findViewById(R.id.rootFragment)).addView(mRightShadowView);
        mRightShadowView.setVisibility(View.INVISIBLE);

        int delay = 5;

        // Posting to the list's queue runs the setup after onCreateView has returned and the view
        // is attached. If the profile has no tariffs, the edge views stay invisible and the list
        // is never set visible here.
        mTariffsRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<RosTaxiTariff> rates = NexiApplication.getActiveProfile().getTariffs();

                if(rates != null) {
                    mTariffsAdapter.refill(rates);

                    Rate rate = null;
                    int rateIndex = 0;

                    if (rates != null) {
                        // There is no break, so the last Comfort entry wins. rateIndex is found by
                        // indexOf, which returns the first element equal to that entry.
                        for (RosTaxiTariff tariff : rates) {

                            if(tariff.getRate().getRateType() == Rate.RateType.Comfort) {
                                rate = tariff.getRate();
                                rateIndex = rates.indexOf(tariff);
                            }
                        }
                    }

                    if(rate != null) {

                        // The list starts at the Comfort row of the run of tariffs that holds the
                        // adapter's middle row, counted in the tariff list itself. For example, with
                        // 3 tariffs row 500 shows tariff 2; Comfort at index 1 puts it at row 499.
                        int currentPosition =  mTariffsAdapter.getItemCount() / 2;
                        RosTaxiTariff rosTaxiTariff = mTariffsAdapter.getItem(currentPosition);

                        if(rosTaxiTariff != null) {

                            int delta = rateIndex - mTariffsAdapter.getActualPosition(currentPosition);
                            currentPosition += delta;
                            // The item width comes from the first laid-out child. With none laid
                            // out it stays 0, and the offset then puts the item's left edge at the
                            // list's middle instead of centring it. For example, 1080 px and 360
                            // px give an offset of 540 - 180 = 360, the same as centeredItemLeft.
                            View view = mTariffsRecyclerView.getChildAt(0);
                            int itemWidth = 0;

                            if(view != null)
                                itemWidth = view.getMeasuredWidth();

                            mTariffsLayoutManager.scrollToPositionWithOffset(currentPosition, mTariffsLayoutManager.getWidth() / 2
                                    - itemWidth / 2);
                            // Any TariffFragment already present is updated through the posted
                            // task. A new one is also built below from the same row.
                            setCurrentPosition(currentPosition);

                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                // Once the manager is destroyed, a transaction can no longer be
                                // run, so the child fragment is skipped.
                                if(!fragmentManager.isDestroyed()) {
                                    rosTaxiTariff = mTariffsAdapter.getItem(currentPosition);

                                    TariffFragment tariffFragment = new TariffFragment();
                                    Bundle args = new Bundle();
                                    // The rate type is passed as its enum ordinal, so the reading
                                    // side must use the same Rate.RateType order.
                                    args.putInt("tariff", rosTaxiTariff.getRate().getRateType().ordinal());
                                    tariffFragment.setArguments(args);

                                    // setCurrentPosition looks the fragment up by this same
                                    // "TariffFragment" tag, so the two strings must stay equal.
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.innerContainer, tariffFragment, "TariffFragment")
                                            .commit();
                                }

                            }
                        }
                    }
                    else LogUtil.Loge("Rate is null.");

                    // The edge views are sized before they are made visible, from whatever size
                    // the list has been measured to by then.
                    updateRecyclerViewShadow();
                    mTariffsRecyclerView.setVisibility(View.VISIBLE);
                    mLeftShadowView.setVisibility(View.VISIBLE);
                    mRightShadowView.setVisibility(View.VISIBLE);
                }
            }
        }, delay);

        return view;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Window focus is a point where the list has been measured, so the edge views are resized
        // to it here.
        updateRecyclerViewShadow();
    }

    /**
     * Each edge view is a third of the list's width at full measured height, with a radial fade
     * from opaque to transparent white whose radius is the list height. One is centred on the left
     * edge and one on the right. For example, a 1080 px list gives two 360 px views, the right one
     * at x = 720. Before measurement all sizes are 0.
     */
    private void updateRecyclerViewShadow() {
        FrameLayout.LayoutParams leftShadowParams = new FrameLayout.LayoutParams(mTariffsRecyclerView.getMeasuredWidth() / 3, mTariffsRecyclerView.getMeasuredHeight());
        mLeftShadowView.setLayoutParams(leftShadowParams);
        GradientDrawable leftShadowGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFFFFFFF, 0x00FFFFFF});
        leftShadowGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        leftShadowGradient.setGradientRadius(mTariffsRecyclerView.getMeasuredHeight());
        leftShadowGradient.setGradientCenter(0f, 0.5f);
        mLeftShadowView.setBackground(leftShadowGradient);

        FrameLayout.LayoutParams rightShadowParams = new FrameLayout.LayoutParams(mTariffsRecyclerView.getMeasuredWidth() / 3, mTariffsRecyclerView.getMeasuredHeight());
        mRightShadowView.setLayoutParams(rightShadowParams);
        mRightShadowView.setX(mTariffsRecyclerView.getMeasuredWidth()-mTariffsRecyclerView.getMeasuredWidth()/3);
        GradientDrawable rightShadowGradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0xFFFFFFFF, 0x00FFFFFF});
        rightShadowGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        rightShadowGradient.setGradientRadius(mTariffsRecyclerView.getMeasuredHeight());
        rightShadowGradient.setGradientCenter(1.0f, 0.5f);
        mRightShadowView.setBackground(rightShadowGradient);
    }

    public void setCurrentPosition(final int currentPosition) {
        if(this.currentPosition != currentPosition) {
            this.currentPosition = currentPosition;

            LogUtil.Log();

            // The fragment lookup is posted to run after the current touch or scroll callback. It
            // uses the parameter rather than the field, so each posted task carries the position
            // it was made for.
            mTariffsRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        if(!fragmentManager.isDestroyed()) {
                            TariffFragment tariffFragment = (TariffFragment) fragmentManager.findFragmentByTag("TariffFragment");
                            if (tariffFragment != null) {
                                RosTaxiTariff t = mTariffsAdapter.getItem(currentPosition);
                                tariffFragment.setRate(t.getRate());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns an adapter row, which can differ from the tariff's index in the profile list.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }
}
