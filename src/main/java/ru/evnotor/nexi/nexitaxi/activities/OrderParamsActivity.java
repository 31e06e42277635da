/*
 * Lets the user fill in and place a taxi order. A horizontal carousel of order parameters (pickup,
 * destination, time, payment, child seat, comments) sits under the tariff carousel, and the item
 * snapped to its centre chooses which fragment fills the container. Fragments report edits through
 * local broadcasts, which write into the current order held by the active profile. A map page in a
 * WebView builds the route and reports distance and time back through URL schemes, and the toolbar
 * shows the fare estimate from them. Ordering validates the current order, builds request
 * parameters and sends them through the RosTaxi client; on success the order is saved to SQLite
 * and the order screen replaces this one.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxi;
import com.allavia.rostaxiclient.RosTaxiClientProfileResponse;
import com.allavia.rostaxiclient.RosTaxiOrderStatus;
import com.allavia.rostaxiclient.RosTaxiTariff;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderMakeListener;
import com.allavia.rostaxiclient.listeners.RosTaxiUpdateProfileListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.solovyev.android.views.llm.LinearLayoutManager;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.ParamsAdapter;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragmentAction;
import ru.evnotor.nexi.nexitaxi.fragments.ChildSeatFragment;
import ru.evnotor.nexi.nexitaxi.fragments.CommentsFragment;
import ru.evnotor.nexi.nexitaxi.fragments.DisableViewFragment;
import ru.evnotor.nexi.nexitaxi.fragments.FavoritePlacesFragment;
import ru.evnotor.nexi.nexitaxi.fragments.PaymentFragment;
import ru.evnotor.nexi.nexitaxi.fragments.PlaceFragment;
import ru.evnotor.nexi.nexitaxi.fragments.TimeFragment;
import ru.evnotor.nexi.nexitaxi.listeners.MapListener;
import ru.evnotor.nexi.nexitaxi.listeners.RecyclerItemClickListener;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.utils.PhoneNumberUtil;
import ru.evnotor.nexi.nexitaxi.utils.RecyclerViewUtil;
import ru.evnotor.nexi.nexitaxi.utils.WebAppInterface;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.cymeno.taxi.Itrf;
import ru.cymeno.taxi.ItrfOrderCancelListener;
import ru.cymeno.taxi.ItrfOrderMakeListener;

public class OrderParamsActivity extends TariffsActivity implements MapListener, AlertDialogFragmentAction{
    /**
     * Obtained in onResume and used in onPause to unregister both receivers, so onPause relies on
     * onResume having run first.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Action names of the local broadcasts sent by the parameter fragments. The first five go to
     * mPlaceUpdateBroadcastReceiver and TIME_CONFIRMATION_TAG to
     * mTimeConfirmationBroadcastReceiver; the sender and this activity must use the same strings.
     */
    public static final String PLACE_UPDATE_TAG = "place_update";
    public static final String TIME_UPDATE_TAG = "time_update";
    public static final String PAYMENT_UPDATE_TAG = "payment_update";
    public static final String CHILD_SEAT_UPDATE_TAG = "child_seat_update";
    public static final String COMMENTS_UPDATE_TAG = "comments_update";
    public static final String TIME_CONFIRMATION_TAG = "time_confirmation";
    /**
     * Boolean extra key read from a TIME_CONFIRMATION_TAG broadcast; when true the order button
     * switches to its confirm mode.
     */
    public static final String IS_TIME_CONFIRMATION_NEEDED = "time_confirmation_needed";

    /**
     * Carousel item scale range: the centred item is drawn at 1.0 and side items at
     * MIN_SCALE_VALUE. The two constants add up to 1, so MIN_SCALE_VALUE + SCALE_DELTA_VALUE *
     * rate moves from 0.75 at rate 0 to 1.0 at rate 1.
     */
    public static final float MIN_SCALE_VALUE = 0.75f;
    public static final float SCALE_DELTA_VALUE = 0.25f;

    /**
     * Parameter whose fragment is now in the container. It is null until the first selection, and
     * setCurrentParam compares against it so that re-selecting the same item does not rebuild the
     * fragment.
     */
    private Order.OrderParam currentParam;

    /**
     * Moved up and down by toggleView to slide the content over the space the tariff carousel
     * leaves when hidden.
     */
    private LinearLayout rootLinearLayout;

    /**
     * The click handler casts the recycler's layout manager to the support LinearLayoutManager, so
     * this type must stay a subclass of it.
     */
    protected LinearLayoutManager mParamsLayoutManager;
    protected RecyclerView mParamsRecyclerView;
    protected ParamsAdapter mParamsAdapter;

    protected WebView mWebView;
    protected WebAppInterface mWebAppInterface;

    /**
     * Its text is also a mode flag: onOrder compares it with the CONFIRM string to decide between
     * confirming a time and placing the order.
     */
    private Button mOrderButton;
    private ProgressBar mProgressBar;

    /**
     * Loaded once in onCreate and used by the carousel restyling code: Light for the first label
     * line and for inactive items, Regular for the second line of the highlighted item.
     */
    private Typeface RobotoCondensedLight;
    private Typeface RobotoCondensedRegular;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_params);

        // The fonts must be loaded before the scroll and layout listeners below run, because both
        // build spans from them.
        RobotoCondensedLight = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Light.ttf");
        RobotoCondensedRegular = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Home is shown as a close icon; onOptionsItemSelected treats it as cancelling the whole
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.close);

        rootLinearLayout = findViewById(R.id.rootLinearLayout);

        mParamsRecyclerView = findViewById(R.id.paramsRecyclerView);
        // Horizontal and not reversed, so adapter positions grow from left to right, which the
        // centring arithmetic in prepareParams depends on.
        mParamsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mParamsRecyclerView.setLayoutManager(mParamsLayoutManager);
        // A tap scrolls the tapped item to the centre. The idle scroll handler then snaps it and
        // makes it current.
        mParamsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                RecyclerViewUtil.scrollToView(mParamsRecyclerView, view);
            }
        }));
        mParamsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    View child = RecyclerViewUtil.getCenterView(mParamsRecyclerView);
                    RecyclerViewUtil.scrollToView(mParamsRecyclerView, child);
                    int posParam = mParamsRecyclerView.getChildAdapterPosition(child);
                    // getChildAdapterPosition returns NO_POSITION for a child that no longer has
                    // an adapter position, so no parameter is chosen in that case.
                    if (posParam != RecyclerView.NO_POSITION) {
                        ParamsAdapter.OrderParams param = mParamsAdapter.getItem(posParam);
                        setCurrentParam(param.getParam());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                float rate;
                int childCount = mParamsRecyclerView.getChildCount();
                // Reads the first child, so it expects at least one child to be attached whenever
                // a scroll is reported.
                int width = mParamsRecyclerView.getChildAt(0).getWidth();
                int padding = (mParamsRecyclerView.getWidth() - width) / 2;
                int padding2 = mParamsRecyclerView.getWidth() / 2;
                for (int j = 0; j < childCount; j++) {
                    View v = recyclerView.getChildAt(j);
                    v.setPivotY(v.getHeight());
                    ImageView image = v.findViewById(R.id.paramImageView);
                    TextView text = v.findViewById(R.id.paramTextView);
                    String value = text.getText().toString();
                    // Index just past the first line break; the part before it and the part after
                    // it get separate typefaces. With no line break the index is 0, so the first
                    // span is empty and the whole text takes the second span.
                    int ind = value.indexOf("\n") + 1;
                    Spannable spannable = new SpannableString(value);
                    // Child at or left of the centred position. rate grows from 0 to 1 as the
                    // child moves one item width to the left, shrinking it from 1.0 to 0.75.
                    // Example: recycler width 1000 and item width 200 give padding 400; a child at
                    // left 300 gets rate (400-300)/200 = 0.5 and scale 0.875.
                    if (v.getLeft() <= padding) {
                        if (v.getLeft() >= padding - v.getWidth()) {
                            rate = (padding - v.getLeft()) * 1f / v.getWidth();
                        } else {
                            rate = 1;
                        }
                        v.setScaleX(1 - SCALE_DELTA_VALUE * rate);
                        v.setScaleY(1 - SCALE_DELTA_VALUE * rate);
                        // Highlighted while its right edge is still past the midpoint: with
                        // padding2 500 and width 200 a child needs left > 300. A child at exactly
                        // 300 is drawn plain.
                        if (v.getLeft() > padding2 - v.getWidth()){
                            int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                            image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), ind, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else {
                            image.setColorFilter(null);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), ind, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        // Child right of the centred position. rate falls from 1 to 0 as it moves
                        // one item width further right, so it grows toward full size on approach.
                        // Example: width 1000, padding 400, child at left 500 gives rate
                        // (600-500)/200 = 0.5 and scale 0.875, and it is not highlighted because
                        // 500 is not < 500.
                        if (v.getLeft() <= recyclerView.getWidth() - padding){
                            rate = (recyclerView.getWidth() - padding - v.getLeft()) * 1f / v.getWidth();
                        }else {
                            rate = 0;
                        }
                        v.setScaleX(MIN_SCALE_VALUE + SCALE_DELTA_VALUE * rate);
                        v.setScaleY(MIN_SCALE_VALUE + SCALE_DELTA_VALUE * rate);
                        if(v.getLeft() < recyclerView.getWidth()-padding2){
                            int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                            image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), ind, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else {
                            image.setColorFilter(null);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), ind, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // The spans are rebuilt from the plain string each frame, so they must be set
                    // on the TextView again to take effect.
                    text.setText(spannable);
                }
            }
        });
        mParamsRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int count = mParamsRecyclerView.getChildCount();
                int middle = -1;
                if (count % 2 != 0) {
                    middle = count / 2;
                }
                for (int i = 0; i < count; i++) {
                    View v = mParamsRecyclerView.getChildAt(i);
                    if (v != null) {
                        // Scaling pivots on the bottom edge so that shrunken items stay aligned
                        // along the baseline instead of floating.
                        v.setPivotY(v.getHeight());
                        ImageView image = v.findViewById(R.id.paramImageView);
                        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                        TextView text = v.findViewById(R.id.paramTextView);
                        String value = text.getText().toString();
                        int ind = value.indexOf("\n") + 1;
                        Spannable spannable = new SpannableString(value);
                        if (i == middle) {
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), ind, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                            v.setScaleX(1);
                            v.setScaleY(1);
                        } else {
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), ind, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            image.setColorFilter(null);
                            v.setScaleX(MIN_SCALE_VALUE);
                            v.setScaleY(MIN_SCALE_VALUE);
                        }
                        text.setText(spannable);
                    }
                }
            }
        });

        mOrderButton = findViewById(R.id.orderButton);
        mProgressBar = findViewById(R.id.progressBar);
        // Hidden until an order is sent; placeOrder shows it and every failure path hides it
        // again.
        mProgressBar.setVisibility(View.GONE);

        mWebView = findViewById(R.id.webView);
        // The map page needs JavaScript. The bridge object is registered before loadUrl so the
        // page can reach it as "Nexi" from its first script. The client below intercepts the
        // custom URL schemes the page uses to report back.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebAppInterface = new WebAppInterface(getApplicationContext());
        // This activity receives the bridge's init callback through its MapListener
        // implementation.
        mWebAppInterface.setOnInitListener(this);
        mWebView.addJavascriptInterface(mWebAppInterface, "Nexi");
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadUrl("file:///android_asset/map.html");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no tariffs loaded nothing below runs, so the parameter carousel never gets an
        // adapter; later code that touches mParamsAdapter checks it for null.
        ArrayList<RosTaxiTariff> rates = NexiApplication.getActiveProfile().getTariffs();
        if (rates != null) {
            mTariffsAdapter.refill(rates);
            // Deferred 500 ms so the tariff recycler has laid out children, because the item width
            // is read from child 0.
            mTariffsRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Rate rate = NexiApplication.getActiveProfile().getCurrentOrder().getCategory();
                    // Starts from the adapter's middle item and shifts by the ordinal difference
                    // between the order's rate type and that item's rate type. This expects items
                    // to follow RateType order one after another. Example: middle 150 holds
                    // ordinal 0 and the order uses ordinal 2, so position becomes 152.
                    int position = mTariffsAdapter.getItemCount() / 2;
                    RosTaxiTariff t = mTariffsAdapter.getItem(position);
                    if (t != null) {
                        Rate selectedRate = t.getRate();
                        int delta = rate.getRateType().ordinal() - selectedRate.getRateType().ordinal();
                        position += delta;
                        int itemWidth = mTariffsRecyclerView.getChildAt(0).getMeasuredWidth();
                        // The offset puts the item's left edge half an item width left of the
                        // recycler's midpoint, so the item ends up centred.
                        mTariffsLayoutManager.scrollToPositionWithOffset(position, mTariffsLayoutManager.getWidth() / 2 - itemWidth / 2);
                    }
                    setupToolbarTitle(rate);

                    // For a Business rate the adapter is given ChildSeat, the same value setRate
                    // passes when switching to Business, where a selected ChildSeat is also moved
                    // back to From.
                    mParamsAdapter = new ParamsAdapter(rate.getRateType() == Rate.RateType.Business ? Order.OrderParam.ChildSeat : null);
                    mParamsRecyclerView.setAdapter(mParamsAdapter);
                    Place from = NexiApplication.getActiveProfile().getCurrentOrder().getFrom();
                    // Opens on the destination when a valid pickup already exists; otherwise it
                    // asks for the pickup first.
                    if (from != null && from.isValid()) {
                        prepareParams(Order.OrderParam.To);
                    } else {
                        prepareParams(Order.OrderParam.From);
                    }

                    // The tariff row and its edge shadows stay hidden until the carousel has been
                    // positioned, which avoids a visible jump.
                    mTariffsRecyclerView.setVisibility(View.VISIBLE);
                    mLeftShadowView.setVisibility(View.VISIBLE);
                    mRightShadowView.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen-view event through GAUtil each time the screen returns to the foreground.
        GAUtil.trackGAScreen(this, "Экран параметров заказа");
        //Hiding keyboard
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Keeps the soft keyboard hidden when this window gets focus, in addition to closing any
        // keyboard left open by the current focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Receivers are registered here and removed in onPause, so fragment updates broadcast
        // while the activity is paused are not applied.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(PLACE_UPDATE_TAG);
        filter.addAction(TIME_UPDATE_TAG);
        filter.addAction(PAYMENT_UPDATE_TAG);
        filter.addAction(CHILD_SEAT_UPDATE_TAG);
        filter.addAction(COMMENTS_UPDATE_TAG);
        mLocalBroadcastManager.registerReceiver(mPlaceUpdateBroadcastReceiver, filter);
        IntentFilter timeConfirmationFilter = new IntentFilter();
        timeConfirmationFilter.addAction(TIME_CONFIRMATION_TAG);
        mLocalBroadcastManager.registerReceiver(mTimeConfirmationBroadcastReceiver, timeConfirmationFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalBroadcastManager.unregisterReceiver(mPlaceUpdateBroadcastReceiver);
        mLocalBroadcastManager.unregisterReceiver(mTimeConfirmationBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_params, menu);
        // The menu item uses a custom action view, so clicks are handled on that view rather than
        // through onOptionsItemSelected. The same view is rotated by toggleView as a direction
        // indicator.
        final MenuItem item = menu.findItem(R.id.action_hide);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView(item, v);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows or hides the tariff carousel with a slide. Showing first shifts the content up by the
     * carousel height, makes the carousel visible as the animation starts and slides back to 0.
     * Hiding slides up, then hides the carousel and resets Y to 0 so the content fills the freed
     * space without a jump.
     */
    private void toggleView(MenuItem item, View v){
        if (mTariffsRecyclerView.getVisibility() == View.GONE) {
            rootLinearLayout.setY(-mTariffsRecyclerView.getMeasuredHeight());
            rootLinearLayout.animate().translationY(0).withStartAction(new Runnable() {
                @Override
                public void run() {
                    mTariffsRecyclerView.setVisibility(View.VISIBLE);
                    mLeftShadowView.setVisibility(View.VISIBLE);
                    mRightShadowView.setVisibility(View.VISIBLE);
                }
            });
            // The indicator turns 180 degrees in opposite directions for show and hide, so
            // repeated toggles return it to where it started.
            item.getActionView().animate().rotationBy(-180);
        } else {
            rootLinearLayout.animate().translationY(-mTariffsRecyclerView.getMeasuredHeight()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mTariffsRecyclerView.setVisibility(View.GONE);
                    mLeftShadowView.setVisibility(View.GONE);
                    mRightShadowView.setVisibility(View.GONE);
                    rootLinearLayout.setY(0);
                }
            });
            item.getActionView().animate().rotationBy(180);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The close icon cancels the screen with RESULT_CANCELED; the current order itself is
            // left as it is.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the container to the fragment for the given parameter, but only when it differs
     * from the current one. The order button is reset to plain order mode on any change, which
     * drops a pending time confirmation. currentParam is updated even when the fragment
     * transaction is skipped.
     */
    public void setCurrentParam(final Order.OrderParam val)
    {
        if (currentParam != val) {
            mOrderButton.setText(R.string.order);
            currentParam = val;
            // runOnUiThread runs at once when called on the UI thread, which is where the scroll
            // listener and prepareParams call this from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // Guards against committing into a finishing activity; commitAllowingStateLoss
                    // lets the swap go through even after instance state has been saved.
                    if (!fragmentManager.isDestroyed() && !isFinishing()) {
                        switch (val) {
                            case From: {
                                PlaceFragment placeFragment = new PlaceFragment();
                                Bundle bundle = new Bundle();
                                // From and To share PlaceFragment; the ordinal passed in the
                                // bundle tells it which end of the trip it edits.
                                bundle.putInt("order_param", val.ordinal());
                                placeFragment.setArguments(bundle);
                                fragmentManager.beginTransaction().replace(R.id.container, placeFragment, "PlaceFragment").commitAllowingStateLoss();
                                break;
                            }
                            case To: {
                                PlaceFragment placeFragment = new PlaceFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("order_param", val.ordinal());
                                placeFragment.setArguments(bundle);
                                fragmentManager.beginTransaction().replace(R.id.container, placeFragment, "PlaceFragment").commitAllowingStateLoss();
                                break;
                            }
                            case Time: {
                                TimeFragment timeFragment = new TimeFragment();
                                fragmentManager.beginTransaction().replace(R.id.container, timeFragment, "TimeFragment").commitAllowingStateLoss();
                                break;
                            }
                            case PaymentWay: {
                                PaymentFragment paymentFragment = new PaymentFragment();
                                fragmentManager.beginTransaction().replace(R.id.container, paymentFragment, "PaymentFragment").commitAllowingStateLoss();
                                break;
                            }
                            case ChildSeat: {
                                ChildSeatFragment childSeatFragment = new ChildSeatFragment();
                                fragmentManager.beginTransaction().replace(R.id.container, childSeatFragment, "ChildSeatFragment").commitAllowingStateLoss();
                                break;
                            }
                            case Comments: {
                                CommentsFragment commentsFragment = new CommentsFragment();
                                fragmentManager.beginTransaction().replace(R.id.container, commentsFragment, "CommentsFragment").commitAllowingStateLoss();
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    public Order.OrderParam getCurrentParam(){
       return currentParam;
    }

    /**
     * Centres the parameter carousel on paramToSelect and shows its fragment. It waits 500 ms so
     * the recycler has children, because the item width comes from child 0.
     */
    public void prepareParams(final Order.OrderParam paramToSelect)
    {
        mParamsRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int paramPosition = mParamsAdapter.getItemCount() / 2;
                // The asked parameter's distance from the middle item, counted in the adapter's own
                // list, which lacks ChildSeat for the Business class.
                int delta = 0;
                while (delta < mParamsAdapter.getActualItemCount() && mParamsAdapter.getItem(paramPosition + delta).getParam() != paramToSelect) {
                    delta++;
                }
                int currParamPosition = paramPosition + delta;
                int itemWidth = mParamsRecyclerView.getChildAt(0).getMeasuredWidth();
                mParamsLayoutManager.scrollToPositionWithOffset(currParamPosition, mParamsLayoutManager.getWidth() / 2 - itemWidth / 2);
                // Selected directly because the offset scroll does not wait for the idle snap
                // handler; the carousel is made visible only once it is positioned.
                setCurrentParam(paramToSelect);
                mParamsRecyclerView.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Order button handler with two modes chosen by the button text. In confirm mode it asks the
     * open TimeFragment to apply its date picker value. Otherwise it places an order built from
     * the current order, after sending an unauthorized user to sign in.
     */
    public void onOrder(View view)
    {
        String confirm = getString(R.string.CONFIRM);
        String actionName = mOrderButton.getText().toString();
        if (actionName.equals(confirm)) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && !fm.isDestroyed()) {
                TimeFragment timeFragment = (TimeFragment) fm.findFragmentByTag("TimeFragment");
                if (timeFragment != null) {
                    timeFragment.setTimeByDatePicker();
                }
            }
        } else {
            final Order order = new Order(NexiApplication.getActiveProfile().getCurrentOrder());
            // Sign-in uses request code 108, also put in the extras; onActivityResult picks it up
            // and calls placeOrder with the order returned in "orderparam".
            if (!NexiApplication.getActiveProfile().isAuthorized(getApplicationContext())) {
                Intent i = new Intent(getApplicationContext(), AuthorizeActivity.class);
                i.putExtra("orderparam", order);
                i.putExtra("request_code", MainActivity.ACTIVITY_AUTHORIZE_CODE);
                startActivityForResult(i, MainActivity.ACTIVITY_AUTHORIZE_CODE);
            } else {
                try {
                    placeOrder(order);
                } catch (ParseException e) {
                    e.printStackTrace();
                    LogUtil.Loge(e);
                    Toast.makeText(getApplicationContext(), R.string.MINDLESS_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Checks the order in turn (category, deadline, pickup address, pickup location), builds the
     * RosTaxi request parameters and hands off to placeUrgentOrder. Each failed check shows a
     * toast and returns without sending, leaving the button and screen enabled.
     */
    private void placeOrder(Order order) throws ParseException{
        System.err.println(("placeOrder call"));
        StringBuilder option = new StringBuilder();
        StringBuilder description = new StringBuilder();
        if (order != null) {
            RequestParams params = new RequestParams();
            // The active profile's id doubles as the phone number parameter and as the client id
            // used by placeUrgentOrder.
            params.add("phone1", NexiApplication.getActiveProfile().getProfileId(getApplicationContext()));
            params.add("rule", "YOUR_RULE_ID");
            params.add("sms", "true");
            Rate rate = order.getCategory();
            System.err.print("ORDER ACTIVITY2 СТАВКА "+rate);
            if (rate != null) {
                params.add("tariff", "" + rate.getId());
                System.err.println("tid: "+rate.getId());
                Rate.RateType type = rate.getRateType();
                int categoryCode;
                System.err.print("ORDER ACTIVITY" + type);
                // Maps the rate type to the numeric code sent as "category". Minivan also sets the
                // universal flag on the order and swaps the local rate for one built from the
                // Comfort ordinal, so the child seat check below sees Comfort; the order's own
                // category is left unchanged.
                switch (type) {
                    case Econom: {
                        categoryCode = 1;
                        break;
                    }
                    case Minivan: {
                        order.setSv_universal(true);
                        categoryCode = 128;
                        rate = new Rate(Rate.RateType.Comfort.ordinal());
                        break;
                    }
                    case Business: {

                        categoryCode = 4; //Бизнес
                        break;
                    }
                    default: {
                        categoryCode = 2; //КОМФОРТ
                    }
                    break;
                }
                System.err.print("categoryName" + categoryCode);
                params.add("category", String.valueOf(categoryCode));
                // Only the Business branch sets code 4, and it adds the WAGON label to the
                // description sent with urgent orders.
                if (categoryCode == 4) {
                    if (option.toString().length() > 0) {
                        option.append(";");
                    }
                    option.append(getString(R.string.WAGON));
                    if (description.toString().length() > 0) {
                        description.append(", ");
                    }
                    description.append(getString(R.string.WAGON));
                }

                // Deadline codes: "0" means now, "1" adds 900000 ms (15 min), "2" adds 1200000 ms
                // (20 min) and "4" adds 1800000 ms (30 min). Anything else is parsed as a
                // Moscow-time (GMT+3) date in the Russian pattern, and a ParseException goes to
                // the caller. Example: "2" at 12:00 gives 12:20.
                String deadline = order.getDeadline();
                if (!TextUtils.isEmpty(deadline)) {
                    Locale locale = new Locale("ru", "RU");
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy в HH:mm", locale);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
                    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
                    if (!"0".equals(deadline)) {
                        if ("1".equals(deadline)) {
                            date.setTime(date.getTime() + 900000L);
                        } else if ("2".equals(deadline)) {
                            date.setTime(date.getTime() + 1200000L);
                        } else if ("4".equals(deadline)) {
                            date.setTime(date.getTime() + 1800000L);
                        } else {
                            date = sdf.parse(deadline);
                        }
                    }
                    // Every order sent from here is marked Urgent before the checks below read the
                    // type.
                    order.setTimeType(Order.TimeType.Urgent);
                    // The deadline is rewritten in the full date pattern; addOrder later parses it
                    // back with the same pattern and zone, so the two must stay in step.
                    order.setDeadline(sdf.format(date));
                    order.setDate(date);
                    // For "0" no date or time is sent, which leaves the pickup time to the server.
                    if (!"0".equals(deadline)) {
                        params.add("date", dateFormat.format(date));
                        params.add("time", timeFormat.format(date));
                    }
                    // Payment is sent as the ordinal of the payment enum, so reordering that enum
                    // changes what the server receives.
                    int payment = order.getPayment().ordinal();
                    if (order.getTimeType() == Order.TimeType.Urgent) {
                        params.add("payment", String.valueOf(payment));
                    }
                    Place from = order.getFrom();
                    if (from == null) {
                        Toast.makeText(getApplicationContext(), R.string.FROM_EMPTY_ERROR, Toast.LENGTH_LONG).show();
                    } else {
                        String fromAddress = from.getAddress();
                        if (TextUtils.isEmpty(fromAddress)) {
                            Toast.makeText(getApplicationContext(), R.string.FROM_EMPTY_ERROR, Toast.LENGTH_LONG).show();
                        } else {
                            if (order.getTimeType() == Order.TimeType.Urgent) {
                                // Urgent orders send the pickup as separate city, house and street
                                // fields. A pickup with no coordinates aborts here, after the
                                // parameters were partly filled but before anything is sent.
                                params.add("AddressFromCity", from.getCity());
                                params.add("AddressFromHouse", from.getHouse());
                                params.add("AddressFromStreet", from.getStreet());
                                if (from.getLocation() == null)
                                {
                                    Toast.makeText(getApplicationContext(), R.string.LOCATION_EMPTY_ERROR, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else {
                                params.add("address_from", fromAddress);
                            }
                            // The destination is optional and is sent only when it has a non-empty
                            // address.
                            Place to = order.getTo();
                            if (to != null) {
                                String toAddress = to.getAddress();
                                System.err.println("ToAddress: "+toAddress+ " " + to.getStreet());
                                if (!TextUtils.isEmpty(toAddress)) {
                                    if (order.getTimeType() == Order.TimeType.Urgent) {
                                        params.add("AddressToCity", to.getCity());
                                        params.add("AddressToStreet", to.getStreet());
                                        params.add("AddressToHouse", to.getHouse());

                                    } else {
                                        params.add("address_to", toAddress);
                                    }
                                }
                            }
                            Integer sv_child_chair = order.getSv_child_chair();

                            // A child seat count is sent only for non-Business rates and when one
                            // was set. A positive count also adds the CHILD_SEAT label followed by
                            // the number to the description.
                            if (rate != null && rate.getRateType() != Rate.RateType.Business && sv_child_chair != null) {
                                if (order.getTimeType() == Order.TimeType.Urgent) {
                                    params.add("sv_child_chair", String.valueOf(sv_child_chair));
                                } else {
                                    params.add("chair", String.valueOf(sv_child_chair));
                                }
                                if (sv_child_chair > 0) {
                                    if (description.toString().length() > 0) {
                                        description.append(", ");
                                    }
                                    description.append(getString(R.string.CHILD_SEAT));
                                    description.append(sv_child_chair);
                                }
                            }
                            params.add("from.comment", "");
                            // The description joins its parts with ", ", and the order comment is
                            // always appended. Example: one child seat and comment "x" give
                            // CHILD_SEAT label + "1, x, ", since a separator is added again after
                            // the comment.
                            if (description.toString().length() > 0) {
                                description.append(", ");
                            }
                            description.append(order.getComment());

                            if (description.toString().length() > 0) {
                                description.append(", ");
                            }
                            if (order.getTimeType() == Order.TimeType.Urgent) {
                                System.err.print(description.toString());
                                params.add("description", description.toString());
                            }

                            // Locks the screen while the request is in flight: button hidden,
                            // spinner shown and a blocking overlay added. Every failure callback
                            // undoes all three.
                            mOrderButton.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            disableView();
                            placeUrgentOrder(order, params);
                            LogUtil.Log("params: " + params);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.DEADLINE_EMPTY_ERROR, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.CATEGORY_EMPTY_ERROR, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Two-step preliminary order: the client profile is fetched from RosTaxi by the profile id,
     * and its phone and name go with the parameters to Itrf.makeOrder. On success the order is
     * saved, the current order cleared and dialog 14 shown with the order id, number and date.
     * Every failure restores the UI and shows dialog -11.
     */
    private void placePreliminaryOrder(final Order order, final RequestParams params){
        System.err.println("placePreliminaryOrder call");
        String profileId = NexiApplication.getActiveProfile().getProfileId(getApplicationContext());
        RosTaxi rosTaxi = NexiApplication.getRosTaxi();
        rosTaxi.getClientProfileByClientId(profileId, new RosTaxiUpdateProfileListener() {
            @Override
            public void onSuccess(final RosTaxiClientProfileResponse response) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    Itrf itrf = new Itrf();
                                    itrf.makeOrder(response.getPhone(), response.getName(), params, new ItrfOrderMakeListener() {
                                        @Override
                                        public void onOrderMakeResponse(final String orderId, final String number) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    order.setOrderId(orderId);
                                                    order.setStatus(RosTaxiOrderStatus.DKRosTaxiOrderStatusCreated);
                                                    // The order must have its id and status set before
                                                    // saving, because addOrder writes both into the
                                                    // database row.
                                                    addOrder(order);
                                                    Gson gson = new GsonBuilder().create();
                                                    String label = gson.toJson(order);
                                                    GAUtil.trackGAEvent(OrderParamsActivity.this, "Размещен предварительный заказ", "Успех", label);
                                                    NexiApplication.getActiveProfile().getCurrentOrder().clearOrder();
                                                    mProgressBar.setVisibility(View.GONE);

                                                    Intent i = new Intent();
                                                    i.putExtra("order_id", order.getOrderId());
                                                    i.putExtra("number", number);
                                                    i.putExtra("date", order.getDeadline());
                                                    // Dialog 14 gets the order id in the intent so that
                                                    // its second button can lead, through dialog 10, to
                                                    // cancelOrder.
                                                    showDialogById(14, i);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(int statusCode) {
                                            GAUtil.trackGAEvent(OrderParamsActivity.this, "Размещен предварительный заказ", "Неудача");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mOrderButton.setVisibility(View.VISIBLE);
                                                    mProgressBar.setVisibility(View.GONE);
                                                    enableView();
                                                    showDialogById(-11);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mOrderButton.setVisibility(View.VISIBLE);
                                            mProgressBar.setVisibility(View.GONE);
                                            enableView();
                                            showDialogById(-11);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(final int statusCode) {
                // The status code is only logged; the user sees the same dialog -11 as for every
                // other failure.
                LogUtil.Loge("getClientProfileByClientId statusCode:" + statusCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOrderButton.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        enableView();
                        showDialogById(-11);
                    }
                });
            }
        });
    }

    /**
     * Cancels an order through Itrf. On success the local row is marked canceled and
     * CancelOrderActivity starts in a cleared task, which closes this screen. On failure the UI is
     * unlocked and dialog -11 is shown.
     */
    private void cancelOrder(final String orderId){
        Itrf itrf = new Itrf();
        itrf.cancelOrder(orderId, new ItrfOrderCancelListener() {
            @Override
            public void onOrderCancelSuccess() {
                GAUtil.trackGAEvent(OrderParamsActivity.this, "Отменен предварительный заказ", "Успех");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus(orderId, RosTaxiOrderStatus.DKRosTaxiOrderStatusCanceled);
                        Intent i = new Intent(getApplicationContext(), CancelOrderActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("order_id", orderId);
                        startActivity(i);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode) {
                GAUtil.trackGAEvent(OrderParamsActivity.this, "Отменен предварительный заказ", "Неудача");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOrderButton.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        enableView();
                        showDialogById(-11);
                    }
                });
            }
        });
    }

    /**
     * Sends the order through RosTaxi. On success it saves the order with its new id and Created
     * status, logs it as JSON in an analytics event, clears the shared current order and opens
     * OrderActivity in a cleared task, which closes this screen.
     */
    private void placeUrgentOrder(final Order order, final RequestParams params)
    {
        System.err.println("placeUrgentOrder call");
        RosTaxi rosTaxi = NexiApplication.getRosTaxi();
        rosTaxi.makeOrderByClientId(NexiApplication.getActiveProfile().getProfileId(getApplicationContext()), params, new RosTaxiOrderMakeListener() {
            @Override
            public void onOrderMakeResponse(String orderId) {
                LogUtil.Log(orderId);
                order.setOrderId(orderId);
                order.setStatus(RosTaxiOrderStatus.DKRosTaxiOrderStatusCreated);
                OrderParamsActivity.this.addOrder(order);
                Gson gson = new GsonBuilder().create();
                String label = gson.toJson(order);
                GAUtil.trackGAEvent(OrderParamsActivity.this, "Размещен заказ", "Успех", label);
                // Cleared only after the order was copied into the saved record, so the next order
                // starts empty while this one is passed on in the intent.
                NexiApplication.getActiveProfile().getCurrentOrder().clearOrder();

                Intent i = new Intent(getApplicationContext(), OrderActivity.class);
                i.putExtra("orderparam", order);
                i.putExtra("request_code", MainActivity.ACTIVITY_ORDER_CODE);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }

            @Override
            public void onFailure(int statusCode) {
                GAUtil.trackGAEvent(OrderParamsActivity.this, "Размещен заказ", "Неудача");
                // The UI is restored through a post on the progress bar, which runs the restore on
                // the main thread.
                mProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        mOrderButton.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        enableView();
                        showDialogById(-11);
                    }
                });
            }
        });
    }

    /**
     * Writes the order to the orders table through dbOpenHelper.addOrUpdateOrder. It reads the
     * pickup address, coordinates and comment, the category, status and payment. The deadline must
     * be in the pattern placeOrder writes, and it is stored as epoch milliseconds.
     */
    private void addOrder(Order order)
    {
        if (order == null) {
            LogUtil.Loge("Order is null.");
            Toast.makeText(getApplicationContext(), R.string.MINDLESS_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
        }
        SQLiteDatabase db = NexiApplication.getDB();
        Locale locale = new Locale("ru", "RU");
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy в HH:mm", locale);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        Date date = null;
        try {
            date = sdf.parse(order.getDeadline());
        } catch (ParseException e) {
            e.printStackTrace();
            LogUtil.Loge(e);
        }
        long deadline = date.getTime();
        String toAddress = null;
        // A destination without a location (an empty Place has none) is stored with its address,
        // if any, and 0,0 coordinates.
        double toLat = 0;
        double toLon = 0;
        if (order.getTo() != null) {
            toAddress = order.getTo().getAddress();
            if (order.getTo().getLocation() != null) {
                toLat = order.getTo().getLocation().getLatitude();
                toLon = order.getTo().getLocation().getLongitude();
            }
        }

        long result = dbOpenHelper.addOrUpdateOrder(db, order.getOrderId(), order.getStatus().getValue(), deadline, order.getCategory().getRateType(), order.isSv_universal(),
                order.getPayment().ordinal(), order.getFrom().getAddress(), order.getFrom().getLocation().getLatitude(),
                order.getFrom().getLocation().getLongitude(), order.getFrom().getComment(),
                toAddress, toLat, toLon, order.getSv_child_chair(), 0.0, order.getTimeType());

        // A non-positive result from the helper counts as a failed write and is reported with a
        // toast; the order flow carries on either way.
        if (result <= 0){
            LogUtil.Loge("Error adding to db: orders");
            Toast.makeText(getApplicationContext(), R.string.DB_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
        }

        LogUtil.Log(order.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A "request_code" extra in the returned data overrides the framework code, so a child
        // activity can say which flow its result belongs to. Example: sign-in returns 108 in the
        // extra, and the order is then resumed with the order it sends back.
        if (data != null && data.hasExtra("request_code")) {
            requestCode = data.getIntExtra("request_code", 0);
        }
        // 105 comes from the address search a place fragment starts; an OK result carries the
        // chosen place and is applied like a place broadcast. 106 comes from onEnterFavorite: the
        // favourites list is reloaded.
        if (requestCode == PlaceFragment.ACTIVITY_SEARCH_CODE && resultCode == RESULT_OK) {
            updatePlace(data);
        } else if (requestCode == MainActivity.ACTIVITY_ENTER_FAVORITE_CODE && resultCode == RESULT_OK) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && !fm.isDestroyed()) {
                FavoritePlacesFragment favoritePlacesFragment = (FavoritePlacesFragment) fm.findFragmentByTag("FavoritePlacesFragment");
                if (favoritePlacesFragment != null) {
                    favoritePlacesFragment.update();
                }
            }
        }  else if (requestCode == MainActivity.ACTIVITY_AUTHORIZE_CODE && resultCode == RESULT_OK) {
            // After a successful sign-in the order comes back through the intent rather than from
            // the shared current order.
            Order order = data.getParcelableExtra("orderparam");
            try {
                placeOrder(order);
            } catch (ParseException e) {
                e.printStackTrace();
                LogUtil.Loge(e);
                Toast.makeText(getApplicationContext(), R.string.MINDLESS_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies a chosen place to the current order: "address_from" wins when both extras are
     * present. The fare title is recomputed and the route rebuilt, which resets distance and time
     * until the map reports the new route. The adapter is refreshed so the carousel labels show
     * the new value.
     */
    private void updatePlace(final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.hasExtra("address_from")) {
                    Place place = data.getParcelableExtra("address_from");
                    NexiApplication.getActiveProfile().getCurrentOrder().setFrom(place);
                    setupToolbarTitle(NexiApplication.getActiveProfile().getCurrentOrder().getCategory());
                    buildRoute();
                } else if (data.hasExtra("address_to")) {
                    Place place = data.getParcelableExtra("address_to");
                    NexiApplication.getActiveProfile().getCurrentOrder().setTo(place);
                    setupToolbarTitle(NexiApplication.getActiveProfile().getCurrentOrder().getCategory());
                    buildRoute();
                }
                if (mParamsAdapter != null) {
                    mParamsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Stores the time code as the deadline. The codes "0", "1", "2" and "4" (now, or now plus 15,
     * 20 or 30 minutes in placeOrder) are Urgent; any other string, such as a formatted date,
     * makes the order Preliminary.
     */
    private void updateTime(final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.hasExtra("time")) {
                    String time = data.getStringExtra("time");
                    NexiApplication.getActiveProfile().getCurrentOrder().setDeadline(time);
                    if("0".equals(time)) {
                        NexiApplication.getActiveProfile().getCurrentOrder().setTimeType(Order.TimeType.Urgent);
                    } else if ("1".equals(time)) {
                        NexiApplication.getActiveProfile().getCurrentOrder().setTimeType(Order.TimeType.Urgent);
                    } else if ("2".equals(time)) {
                        NexiApplication.getActiveProfile().getCurrentOrder().setTimeType(Order.TimeType.Urgent);
                    } else if ("4".equals(time)) {
                        NexiApplication.getActiveProfile().getCurrentOrder().setTimeType(Order.TimeType.Urgent);
                    } else {
                        NexiApplication.getActiveProfile().getCurrentOrder().setTimeType(Order.TimeType.Preliminary);
                    }
                }
                if (mParamsAdapter != null) {
                    mParamsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A missing extra defaults to 0 seats. The title is recomputed because a seat adds 100 to the
     * estimate for non-Business rates.
     */
    private void updateChildSeat(final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.hasExtra("child_seat")) {
                    int cs = data.getIntExtra("child_seat", 0);
                    NexiApplication.getActiveProfile().getCurrentOrder().setSv_child_chair(cs);
                    setupToolbarTitle(NexiApplication.getActiveProfile().getCurrentOrder().getCategory());
                }
                if (mParamsAdapter != null) {
                    mParamsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Only the order comment is stored here; placeOrder reads it later when it assembles the
     * description.
     */
    private void updateComments(final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.hasExtra("description")) {
                    String comment = data.getStringExtra("description");
                    NexiApplication.getActiveProfile().getCurrentOrder().setComment(comment);
                }
                if (mParamsAdapter != null) {
                    mParamsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Switches the button between confirm and order mode; onOrder branches on that text. A
     * parameter change in setCurrentParam resets it to order mode.
     */
    private void updateTimeConfirmation(final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.hasExtra(IS_TIME_CONFIRMATION_NEEDED)) {
                    boolean isConfirmationNeeded = data.getBooleanExtra(IS_TIME_CONFIRMATION_NEEDED, false);
                    if (isConfirmationNeeded) {
                        mOrderButton.setText(R.string.CONFIRM);
                    }else {
                        mOrderButton.setText(R.string.order);
                    }
                }
            }
        });
    }

    /**
     * Marks a saved order with the new status; a non-positive result from the helper counts as
     * failure.
     */
    private void updateStatus(String orderId, RosTaxiOrderStatus status)
    {
        SQLiteDatabase db = NexiApplication.getDB();
        if (dbOpenHelper.updateStatus(db, orderId, status.getValue()) <= 0) {
            LogUtil.Loge("Error adding to db: orders");
            Toast.makeText(getApplicationContext(), R.string.DB_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens favourite-place entry for the pickup with framework code 106. The result, which echoes
     * 106 in its request_code extra, reloads the favourites list in onActivityResult.
     */
    public void onEnterFavorite(View view)
    {
        Intent i = new Intent(getApplicationContext(), EnterFavoriteActivity.class);
        i.putExtra("order_param", Order.OrderParam.From.ordinal());
        i.putExtra("requestCode", MainActivity.ACTIVITY_ENTER_FAVORITE_CODE);
        startActivityForResult(i, MainActivity.ACTIVITY_ENTER_FAVORITE_CODE);
    }

    /**
     * Sends each fragment broadcast to its update method. The payment action is registered but
     * causes nothing in this receiver.
     */
    private BroadcastReceiver mPlaceUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PLACE_UPDATE_TAG.equals(intent.getAction())) {
                updatePlace(intent);
            } else if (TIME_UPDATE_TAG.equals(intent.getAction())) {
                updateTime(intent);
            } else if (PAYMENT_UPDATE_TAG.equals(intent.getAction())) {
            } else if (CHILD_SEAT_UPDATE_TAG.equals(intent.getAction())) {
                updateChildSeat(intent);
            } else if (COMMENTS_UPDATE_TAG.equals(intent.getAction())) {
                updateComments(intent);
            }
        }
    };

    /**
     * Kept apart from the place receiver but registered and unregistered with it in onResume and
     * onPause.
     */
    private BroadcastReceiver mTimeConfirmationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TIME_CONFIRMATION_TAG.equals(intent.getAction())) {
                updateTimeConfirmation(intent);
            }
        }
    };

    /**
     * Puts a blocking overlay fragment over the root layout under a fixed tag, so enableView can
     * find it again. Each call adds a new overlay, and enableView removes one per call, so the two
     * must be called in pairs.
     */
    private void disableView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed() && !isFinishing()) {
            DisableViewFragment fragment = new DisableViewFragment();
            fragmentManager.beginTransaction().add(R.id.rootRelativeLayout, fragment, "DisableViewFragment").commitAllowingStateLoss();
        }
    }

    /**
     * Unlike disableView, this also runs while finishing, so the overlay can still be removed on
     * the failure path.
     */
    private void enableView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed()) {
            Fragment fragment = fragmentManager.findFragmentByTag("DisableViewFragment");
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onChoose(int dlgId, int btnId) {
        // Dialog 15, button 1, logs an analytics event and then starts a phone call through
        // PhoneNumberUtil.
        switch (dlgId) {
            case 15:
                switch (btnId) {
                    case 1:
                        GAUtil.trackGAEvent(this, "Звонок о детском кресле", "Успех");
                        PhoneNumberUtil.callToNexi(OrderParamsActivity.this);
                        break;
                }
                break;
        }
    }

    @Override
    public void onChooseWithCommand(int dlgId, int btnId, final Intent intent) {
        // Dialog 10, button 0, cancels the order whose id is carried in the intent, and button 1
        // closes with RESULT_OK. Dialog 14, button 0, closes with RESULT_OK, and button 1 opens
        // dialog 10 with the same intent, so the order id reaches cancelOrder.
        switch (dlgId) {
            case 10:
                if (btnId == 0 && (intent != null)) {
                    String orderId = intent.getStringExtra("order_id");
                    cancelOrder(orderId);
                } else if(btnId == 1) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 14:
                if(btnId == 0){
                    setResult(RESULT_OK);
                    finish();
                }else if(btnId == 1 && (intent != null)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialogById(10, intent);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Handles navigations started by the map page. Returning true keeps the WebView from loading
     * the URL. mapinitscheme starts route building once the map is ready, and routescheme carries
     * the route result. The other custom schemes and http and intent links are swallowed;
     * everything else falls back to the default handling.
     */
    protected WebViewClient mWebViewClient = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean isHandled = true;
            LogUtil.Log(url);

            if (url.startsWith("mapinitscheme://")) {
                buildRoute();
            }else if (url.startsWith("mousemovescheme://")) {
            }else if (url.startsWith("addressscheme://")) {
            }else if (url.startsWith("mouseenterscheme://")) {
            }else if (url.startsWith("mouseleavescheme://")) {
            }else if (url.startsWith("routescheme://")) {
                onRouteParamScheme(url);
            }else if (url.startsWith("http://") || url.startsWith("intent://")){
            }else {
                isHandled = super.shouldOverrideUrlLoading(view, url);
            }

            return isHandled;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtil.Loge(description);
        }

        // Overload added in API 23 that reports resource errors as objects; on older devices only
        // the string form above is called.
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            LogUtil.Loge(error.toString());
            super.onReceivedError(view, request, error);
        }
    };

    @Override
    public void onMapInitialized(boolean isSuccess) {

    }

    protected void onRouteParamScheme(String url)
    {
        int distance_index = url.indexOf("distance");
        if (distance_index != -1) {
            int time_index = url.indexOf("time");
            if (time_index != -1) {
                String s = url.substring(distance_index+"distance".length()+1, time_index - 1);
                int distance;
                if (!TextUtils.isEmpty(s)) {
                    distance = Integer.valueOf(s);
                } else {
                    distance = 0;
                }
                s = url.substring(time_index + "time".length()+1);
                int time;
                if (!TextUtils.isEmpty(s)) {
                    time = Integer.valueOf(s);
                } else {
                    time = 0;
                }
                NexiApplication.getActiveProfile().getCurrentOrder().setDistance(distance);
                NexiApplication.getActiveProfile().getCurrentOrder().setTime(time);
                // The title is recomputed at once, because the tariff estimate needs both values
                // above zero.
                setupToolbarTitle(NexiApplication.getActiveProfile().getCurrentOrder().getCategory());
            }
        }
    }

    protected void buildRoute(double latitude, double longitude, double latitude_to, double longitude_to)
    {
        // Locale.ENGLISH keeps '.' as the decimal separator so the JavaScript call parses on
        // devices whose locale uses a comma; %f writes six decimals.
        String s = String.format(Locale.ENGLISH, "javascript:buildRoute(%f, %f, %f, %f); ", latitude, longitude, latitude_to, longitude_to);
        mWebView.loadUrl(s);
    }

    @Override
    protected void setupToolbarTitle(Rate rate) {
        if (rate == null){
            System.err.println("SetupToolbarTitile rate==null");
        }else {
            double price = 0;
            // Child seats add 100 only for non-Business rates, the same rule placeOrder follows
            // when it decides whether to send a seat count.
            boolean hasChildSeat = NexiApplication.getActiveProfile().getCurrentOrder().getSv_child_chair() > 0 && rate.getRateType() != Rate.RateType.Business;
            int time = NexiApplication.getActiveProfile().getCurrentOrder().getTime();
            int distance = NexiApplication.getActiveProfile().getCurrentOrder().getDistance();
            boolean isEqual = true;
            Place from = NexiApplication.getActiveProfile().getCurrentOrder().getFrom();
            Place to = NexiApplication.getActiveProfile().getCurrentOrder().getTo();
            if (from.isAirport() || to.isAirport()) {

                if (from.isAirport() && to.isAirport()) {
                    if (rate.getRateType() == Rate.RateType.Business) {
                        price = 2500;
                    } else {
                        price = 2400;
                    }
                } else if (from.isAirport()) {
                    if (rate.getRateType() == Rate.RateType.Business) {
                        price = 2500;
                    } else {
                        price = 1750;
                    }
                } else if (to.isAirport()) {
                    if (rate.getRateType() == Rate.RateType.Business) {
                        price = 2500;
                    } else {
                        price = 1500;
                    }
                }
                price += hasChildSeat ? ActiveProfile.CHILD_SEAT_PRICE : 0;
            }

            // The tariff formula runs only with a known route and no fixed airport price; a price
            // equal to ActiveProfile.MIN_VALUE_NOT_FOUND also counts as no price.
            if (time > 0 && distance > 0 && (price == 0 || price == ActiveProfile.MIN_VALUE_NOT_FOUND))
            {
                Boolean isDay = false;
                Calendar calendar = Calendar.getInstance();
                Date now = calendar.getTime();
                Date earlierDate = dateWithHour(now,8,0,0);
                Date laterDate = dateWithHour(now,20,59,59);
                // Day means strictly after 08:00:00 and before 20:59:59 local time today, matching
                // the 8–21 tariff window that tariffForName looks for.
                if (now.getTime()>earlierDate.getTime() && now.getTime()<laterDate.getTime())
                    isDay = true;
                RosTaxiTariff t = tariffForName(rate.getName(),isDay);
                // With no full tariff for this class and hour there is no estimate: the tariff's
                // own title is shown, as before a route is known.
                if (t == null) {
                    super.setupToolbarTitle(rate);
                    return;
                }
                double priceMin = 0, priceDist = 0;
                // Only time and distance above the tariff's included limits are charged, and the
                // per-unit costs are cut to whole numbers. Example: minimum 300, limit 10 and time
                // 25 at 9.5 gives 15*9 = 135; limit 5 and distance 8 at 20 gives 60; the total is
                // 495, shown as "~ 495.00".
                if (time > t.getLimitTime()) {
                    Double restTime = time - t.getLimitTime();
                    Double costTime = valueForKey("CostTime", getString(R.string.CITY), t);
                    priceMin = restTime * ((costTime != null) ? costTime.intValue() : 0);
                }
                if (distance > t.getLimitDistance()) {
                    double restDistance = distance - t.getLimitDistance();
                    Double costDistance = valueForKey("CostDistance", getString(R.string.CITY), t);
                    priceDist = restDistance * ((costDistance != null) ? costDistance.intValue() : 0);
                }
                isEqual = false;

                price = t.getMinimumAmount() + priceMin + priceDist + (hasChildSeat ? ActiveProfile.CHILD_SEAT_PRICE : 0);
            }
            // Shows the computed title when a route is known or any price was found; otherwise it
            // falls back to the parent's title.
            if (time != 0 && distance != 0 || price != 0) {
                Typeface RobotoSlabRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Regular.ttf");
                Typeface RobotoSlabBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
                String tarif = getString(R.string.TOTAL).concat(isEqual ? " " : " ~");
                // String.format without a locale uses the device default, so the decimal separator
                // follows the device locale here.
                String prices = String.format("%.2f", price) + " ";
                String roub = getString(R.string.ROUB_ONLY);
                // Three styled runs: the total label in regular black, the price in bold orange
                // (255,165,0) and the currency word in regular black. pos moves forward by each
                // run's length to give the span bounds.
                Spannable spannable = new SpannableString(tarif + prices + roub);
                int pos = tarif.length();
                spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                pos += prices.length();
                spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabBold), pos - prices.length(), pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.rgb(255, 165, 0)), pos - prices.length(), pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                pos += roub.length();
                spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), pos - roub.length(), pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.BLACK), pos - roub.length(), pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTitleTextView.setText(spannable);
            }else{
                super.setupToolbarTitle(rate);
            }
        }
    }

    /**
     * Looks up a per-city cost in a tariff's counters. Each counter value is a nested map with a
     * "Name" entry; the first one whose name matches the city, ignoring case, supplies the value
     * under key. Gson parses untyped JSON numbers as Double, hence the cast. It returns null when
     * no counter matches or the key is missing.
     */
    private Double valueForKey (final String key, final String city, RosTaxiTariff t) {
        Double d = null;
        LinkedTreeMap counters = (LinkedTreeMap)t.getCounters();
        Iterator it = counters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            LinkedTreeMap counterMap = (LinkedTreeMap)entry.getValue();
            String name = (String)counterMap.get("Name");
            if (city.equalsIgnoreCase(name)) {
                d = (Double)counterMap.get(key);
                break;
            }
        }
        return d;
    }

    /**
     * Returns the same calendar day as date with the given hour, minute and second set in the
     * default time zone; milliseconds are kept from date. Example: 14:30:12.345 with (8,0,0) gives
     * 08:00:00.345 that day.
     */
    private Date dateWithHour(Date date, int hour, int minutes, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minutes);
        calendar.set(Calendar.SECOND,seconds);

        return calendar.getTime();
    }

    /**
     * Picks the first full tariff whose category matches rateName, ignoring case, and whose
     * working window is 8 to 21 for day or 21 to 8 for night. IterableUtils.find returns null when
     * nothing matches.
     */
    private RosTaxiTariff tariffForName(final String rateName, boolean day) {
        RosTaxiTariff t;
        if (day) {
            t = IterableUtils.find(NexiApplication.getActiveProfile().getTariffsFull(), new Predicate<RosTaxiTariff>() {
                @Override
                public boolean evaluate(RosTaxiTariff rosTaxiTariff) {
                    return rosTaxiTariff.getWorkStart() == 8 &&
                            rosTaxiTariff.getWorkEnd() == 21 &&
                            rateName.equalsIgnoreCase(rosTaxiTariff.getCategory());
                }
            });
        }else {
            t = IterableUtils.find(NexiApplication.getActiveProfile().getTariffsFull(), new Predicate<RosTaxiTariff>() {
                @Override
                public boolean evaluate(RosTaxiTariff rosTaxiTariff) {
                    return rosTaxiTariff.getWorkStart() == 21 &&
                            rosTaxiTariff.getWorkEnd() == 8 &&
                            rateName.equalsIgnoreCase(rosTaxiTariff.getCategory());
                }
            });
        }

        return t;
    }

    @Override
    public void buildRoute() {
        NexiApplication.getActiveProfile().getCurrentOrder().setDistance(0);
        NexiApplication.getActiveProfile().getCurrentOrder().setTime(0);
        Location from = NexiApplication.getActiveProfile().getCurrentOrder().getFrom().getLocation();
        Location to = NexiApplication.getActiveProfile().getCurrentOrder().getTo().getLocation();
        if (from != null && to != null) {
            buildRoute(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
        }
    }

    @Override
    public void onRateTap(Rate rate) {

    }

    @Override
    public void setRate(final Rate rate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mParamsAdapter != null && rate != null) {
                    Order.OrderParam val = OrderParamsActivity.this.getCurrentParam();
                    if (rate.getRateType() == Rate.RateType.Business) {
                        mParamsAdapter.refill(Order.OrderParam.ChildSeat);
                        if (val == Order.OrderParam.ChildSeat) {
                            val = Order.OrderParam.From;
                        }
                    } else {
                        mParamsAdapter.refillIfNeeded();
                    }
                    OrderParamsActivity.this.prepareParams(val);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
