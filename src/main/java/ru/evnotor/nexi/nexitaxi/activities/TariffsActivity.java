/*
 * Shows the tariffs as a horizontal carousel and keeps the centered tariff selected. A tap, or a
 * scroll that comes to rest, snaps the chosen item to the middle, stores its rate as the current
 * order's category, updates the title and asks the subclass to apply the rate and rebuild the
 * route. While the list scrolls, each item is scaled by its distance from the center slot, and a
 * layout change shrinks the side items before any scroll. Two edge views get white-to-transparent
 * radial gradients sized from the list's measured size, which is why onPostCreate must create them
 * before onWindowFocusChanged resizes them.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import org.solovyev.android.views.llm.LinearLayoutManager;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.TariffsAdapter;
import ru.evnotor.nexi.nexitaxi.listeners.RecyclerItemClickListener;
import ru.evnotor.nexi.nexitaxi.utils.RecyclerViewUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

/**
 * Subclasses supply what a selected rate means for their screen through the three abstract hooks;
 * this class decides when they run.
 */
public abstract class TariffsActivity extends BaseActivity {

    protected RecyclerView mTariffsRecyclerView;
    protected TariffsAdapter mTariffsAdapter;
    protected LinearLayoutManager mTariffsLayoutManager;
    /**
     * Holds the styled title, which both setupToolbarTitle overloads overwrite on every call.
     */
    protected TextView	mTitleTextView;
    /**
     * Edge overlays added to the root CoordinatorLayout; they start invisible and are sized and
     * painted in updateRecyclerViewShadow.
     */
    protected View mLeftShadowView;
    protected View mRightShadowView;

    /**
     * Fraction by which an item shrinks at its furthest from the center, so the scale runs from
     * 1.0 at the center down to 0.75.
     */
    public static final float SCALE_DELTA_VALUE = 0.25f;
    public static final float MIN_SCALE_VALUE = 1.0f - SCALE_DELTA_VALUE;

    /**
     * Runs only after a tap, never when a scroll settles, so work placed here is skipped for swipe
     * selection.
     */
    public abstract void onRateTap(Rate rate);

    /**
     * Called for every selection, both tap and settled scroll, right after the order's category is
     * set.
     */
    public abstract void setRate(Rate rate);

    /**
     * Called after setRate and the title update, so it can read the rate that was just applied.
     */
    public abstract void buildRoute();

    /**
     * Returns null until onPostCreate has created the adapter.
     */
    public TariffsAdapter getTariffsAdapter() {
        return mTariffsAdapter;
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mTariffsRecyclerView = findViewById(R.id.tariffsRecyclerView);
        // A new empty adapter on every onPostCreate; callers fill it through getTariffsAdapter.
        mTariffsAdapter = new TariffsAdapter();
        mTariffsRecyclerView.setAdapter(mTariffsAdapter);

        // Horizontal and not reversed, so child index 0 is the leftmost visible item, which the
        // scaling and layout code rely on.
        mTariffsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mTariffsRecyclerView.setLayoutManager(mTariffsLayoutManager);

        mTariffsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(),
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // A tap scrolls the tapped tariff to the center. The tariff is
                                // selected at once, and the idle snap in the scroll listener
                                // selects the centered item again.
                                RecyclerViewUtil.scrollToView(mTariffsRecyclerView, view);

                                // The adapter may return null for a position, and then the tap
                                // only scrolls and changes nothing else.
                                RosTaxiTariff tariffInfo = mTariffsAdapter.getItem(position);
                                if (tariffInfo != null) {
                                    // The order's category is written before setRate so the
                                    // subclass hooks see the order already updated.
                                    NexiApplication.getActiveProfile().getCurrentOrder().setCategory(tariffInfo.getRate());
                                    setRate(tariffInfo.getRate());
                                    setupToolbarTitle(tariffInfo.getRate());
                                    buildRoute();
                                    onRateTap(tariffInfo.getRate());
                                }
                            }
                        }
        ));

        mTariffsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Snap to the centered tariff and select it
                        View centerView = RecyclerViewUtil.getCenterView(mTariffsRecyclerView);
                        RecyclerViewUtil.scrollToView(mTariffsRecyclerView, centerView);

                        // The center view can be a child that is not bound to an adapter item;
                        // NO_POSITION then skips selection and only the snap happens.
                        int position = mTariffsRecyclerView.getChildAdapterPosition(centerView);
                        if (position != RecyclerView.NO_POSITION) {
                            RosTaxiTariff tariffInfo = mTariffsAdapter.getItem(position);
                            if (tariffInfo != null) {
                                NexiApplication.getActiveProfile().getCurrentOrder().setCategory(tariffInfo.getRate());
                                setRate(tariffInfo.getRate());
                                setupToolbarTitle(tariffInfo.getRate());
                                buildRoute();
                            }
                        }
                    break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int childCount = mTariffsRecyclerView.getChildCount();
                // A layout that leaves the list empty reports a scroll too: nothing to scale.
                if (childCount == 0) {
                    return;
                }
                // With the list 1080 wide and items 360 wide, padding is 360, so a centered item
                // has its left edge at 360.
                int itemWidth = mTariffsRecyclerView.getChildAt(0).getWidth();
                // The padding is the gap that centers one item in the list. It is derived from
                // child 0's width, so all items are assumed to be equally wide.
                int padding = (mTariffsRecyclerView.getWidth() - itemWidth) / 2;

                // Items shrink as they move away from the center slot
                for (int j=0; j<childCount; j++) {
                    View v=recyclerView.getChildAt(j);
                    // Bottom-center pivot makes items shrink toward their base, keeping the row
                    // aligned along the bottom.
                    v.setPivotX(v.getWidth()/2);
                    v.setPivotY(v.getHeight());

                    // Stays 0 for an item whose left edge is past the right center bound, which
                    // leaves it at the minimum scale.
                    float rate = 0;

                    // Left side: an item at or left of the center slot shrinks as it moves left.
                    // With padding 360 and width 360, left=360 gives rate 0 and scale 1, and
                    // left=0 gives rate 1 and scale 0.75.
                    if (v.getLeft()<=padding) {
                        if (v.getLeft()>=padding-v.getWidth()) {
                            rate = (padding-v.getLeft())*1f/v.getWidth();
                        } else {
                            // An item pushed further left than one full width is clamped to the
                            // smallest scale.
                            rate = 1;
                        }

                        v.setScaleX(1 - SCALE_DELTA_VALUE * rate);
                        v.setScaleY(1 - SCALE_DELTA_VALUE * rate);

                    } else {
                        // Right side: scale grows as the item nears the center. With the numbers
                        // above, left=540 gives rate 0.5 and scale 0.875, left=720 gives rate 0
                        // and scale 0.75, and an item just right of 360 is scaled close to 1.
                        if(v.getLeft()<=recyclerView.getWidth()-padding){
                            rate = (recyclerView.getWidth()-padding-v.getLeft())*1f/v.getWidth();
                        }

                        v.setScaleX(MIN_SCALE_VALUE + SCALE_DELTA_VALUE * rate);
                        v.setScaleY(MIN_SCALE_VALUE + SCALE_DELTA_VALUE * rate);

                    }
                }
            }
        });

        // Gives the side items their small size right after layout, before onScrolled has run, so
        // the carousel does not first appear with every item full size.
        mTariffsRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // With fewer than three children, child 0 is left at full size and only child 1,
                // the item to its right, is shrunk.
                if (mTariffsRecyclerView.getChildCount() < 3) {
                    if (mTariffsRecyclerView.getChildAt(1) != null) {
                        View v1 = mTariffsRecyclerView.getChildAt(1);
                        v1.setPivotY(v1.getHeight());
                        v1.setScaleX(MIN_SCALE_VALUE);
                        v1.setScaleY(MIN_SCALE_VALUE);
                    }
                } else {
                    // With three or more, children 0 and 2 are shrunk and child 1 is left as it
                    // is.
                    if (mTariffsRecyclerView.getChildAt(0) != null) {
                        View v0 = mTariffsRecyclerView.getChildAt(0);
                        v0.setPivotY(v0.getHeight());
                        v0.setScaleX(MIN_SCALE_VALUE);
                        v0.setScaleY(MIN_SCALE_VALUE);
                    }

                    if (mTariffsRecyclerView.getChildAt(2) != null) {
                        View v2 = mTariffsRecyclerView.getChildAt(2);
                        v2.setPivotY(v2.getHeight());
                        v2.setScaleX(MIN_SCALE_VALUE);
                        v2.setScaleY(MIN_SCALE_VALUE);
                    }
                }
            }
        });

        mTitleTextView = findViewById(R.id.title);
        // Shows the plain app name until a rate is selected.
        setupToolbarTitle(getString(R.string.nexi_taxi));

        mLeftShadowView = new View(this);
        // Placeholder size only: the list may not be laid out yet here, so
        // updateRecyclerViewShadow later replaces these params with measured sizes.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(30, mTariffsRecyclerView.getHeight());
        mLeftShadowView.setLayoutParams(params);
        ((CoordinatorLayout) findViewById(R.id.root)).addView(mLeftShadowView);
        mLeftShadowView.setVisibility(View.INVISIBLE);

        mRightShadowView = new View(this);
        CoordinatorLayout.LayoutParams params1 = new CoordinatorLayout.LayoutParams(30, mTariffsRecyclerView.getHeight());
        mRightShadowView.setLayoutParams(params1);
        ((CoordinatorLayout) findViewById(R.id.root)).addView(mRightShadowView);
        mRightShadowView.setVisibility(View.INVISIBLE);
    }

    /**
     * Re-sizes the shadows each time focus changes, using the list's measured size at that moment.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateRecyclerViewShadow();
    }

    /**
     * A null rate leaves the current title untouched.
     */
    protected void setupToolbarTitle(Rate rate) {
        if (rate != null) {
            Double price = rate.getMinimumAmount();
            Double time = rate.getLimitTime();

            // Both typefaces are loaded from assets again on every call.
            Typeface RobotoSlabRegular = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoSlab-Regular.ttf");
            Typeface RobotoSlabBold = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoSlab-Bold.ttf");

            String tarif = getString(R.string.tarif) + " ";
            // Uses the default locale, so the decimal separator follows the device settings.
            String prices = String.format("%.2f",price) + " ";
            String roub = getString(R.string.roub_and) + " ";
            String times = String.format("%.0f",time) + " ";
            String min = getString(R.string.min);

            // The five pieces are joined in this order, and each span below is found by adding
            // each piece's length to a running offset.
            Spannable spannable = new SpannableString(tarif + prices + roub + times + min);

            // If the label with its space is 7 characters and the price is 7 ("150.00 "), the
            // price span covers 7 to 14, and the next span starts at 14.
            int pos = tarif.length();
            spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // The amounts, the price and then the time, are bold and orange (255, 165, 0), while
            // the words between them stay regular and black.
            pos += prices.length();
            spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabBold), pos-prices.length(), pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.rgb(255, 165, 0)), pos-prices.length(), pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            pos += roub.length();
            spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), pos-roub.length(), pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), pos-roub.length(), pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            pos += times.length();
            spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabBold), pos-times.length(), pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.rgb(255, 165, 0)), pos-times.length(), pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            pos += min.length();
            spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), pos-min.length(), pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), pos-min.length(), pos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            mTitleTextView.setText(spannable);
        }
    }

    /**
     * Styles the whole string as regular and black, with no highlighted parts.
     */
    protected void setupToolbarTitle(String title) {
        Typeface RobotoSlabRegular = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoSlab-Regular.ttf");

        Spannable spannable = new SpannableString(title);

        spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        mTitleTextView.setText(spannable);
    }

    private void updateRecyclerViewShadow() {
        // Each shadow is one third of the list's measured width and as tall as the list.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(mTariffsRecyclerView.getMeasuredWidth()/3, mTariffsRecyclerView.getMeasuredHeight());
        mLeftShadowView.setLayoutParams(params);
        ActionBar actionBar = getSupportActionBar();
        // The top margin of one action bar height moves the shadows below the bar; it is set on
        // the params object after it has been attached.
        int actionBarHeight = actionBar.getHeight();
        params.setMargins(0, actionBarHeight, 0, 0);

        // The second color is white with its alpha cleared, so the gradient fades from opaque
        // white to fully transparent.
        int[] colors = {Color.WHITE, Color.WHITE & 0x00FFFFFF};
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The radius equals the list's height and the center is the middle of the left edge, so
        // the white fades inward from that edge.
        g.setGradientRadius(mTariffsRecyclerView.getMeasuredHeight());
        g.setGradientCenter(0f, 0.5f);
        mLeftShadowView.setBackground(g);

        CoordinatorLayout.LayoutParams params1 = new CoordinatorLayout.LayoutParams(mTariffsRecyclerView.getMeasuredWidth()/3, mTariffsRecyclerView.getMeasuredHeight());
        mRightShadowView.setLayoutParams(params1);
        // Puts the right shadow flush with the list's right edge: for a 1080 width it starts at
        // 1080 - 360 = 720.
        mRightShadowView.setX(mTariffsRecyclerView.getMeasuredWidth() - (mTariffsRecyclerView.getMeasuredWidth()/3));
        params1.setMargins(0, actionBarHeight, 0, 0);

        int[] colors1 = {Color.WHITE, Color.WHITE & 0x00FFFFFF};
        GradientDrawable g1 = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors1);
        g1.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g1.setGradientRadius(mTariffsRecyclerView.getMeasuredHeight());
        // Mirrors the left gradient, centered on the middle of the right edge.
        g1.setGradientCenter(1f, 0.5f);
        mRightShadowView.setBackground(g1);
    }

}
