/*
 * Runs the profile screen: it loads the user's name, phone and email from the RosTaxi client and
 * saves edited name and email when the keyboard's send action fires. A horizontal carousel of
 * parameter cells scales up and highlights whichever cell sits in the middle, and the cell that
 * settles there picks the fragment shown in R.id.container (tariffs or order history). The
 * client's order history is downloaded, merged on a worker thread with orders already in the local
 * database, sorted newest first, stored in the active profile and announced with a local
 * "orders_update" broadcast. onCreate wires the views and starts both network requests;
 * onPostCreate then attaches the adapter and schedules the first centering on Tariff.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavia.rostaxiclient.RosTaxi;
import com.allavia.rostaxiclient.RosTaxiClientProfileResponse;
import com.allavia.rostaxiclient.RosTaxiOrder;
import com.allavia.rostaxiclient.listeners.RosTaxiOrdersHistoryListener;
import com.allavia.rostaxiclient.listeners.RosTaxiUpdateProfileListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.solovyev.android.views.llm.LinearLayoutManager;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.ProfileParamsAdapter;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragmentAction;
import ru.evnotor.nexi.nexitaxi.fragments.OrdersHistoryFragment;
import ru.evnotor.nexi.nexitaxi.fragments.TariffsFragment;
import ru.evnotor.nexi.nexitaxi.listeners.RecyclerItemClickListener;
import ru.evnotor.nexi.nexitaxi.listeners.WindowFocusChangedListener;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.utils.PhoneNumberUtil;
import ru.evnotor.nexi.nexitaxi.utils.RecyclerViewUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.evnotor.nexi.nexitaxi.views.TextDrawable;

/**
 * Dialog button callbacks from AlertDialogFragmentAction are empty, so the error dialog shown with
 * id 1000 leads to no further action here.
 */
public class ProfileActivity extends BaseActivity implements AlertDialogFragmentAction {

    /**
     * Cells away from the center shrink to 75% size; the delta of 0.25 is the range scaled by a
     * 0..1 factor, so a factor of 0.5 gives 1.0 - 0.25 * 0.5 = 0.875.
     */
    public static final float MIN_SCALE_VALUE = 0.75f;
    public static final float SCALE_DELTA_VALUE = 1.0f - MIN_SCALE_VALUE;

    // визуальные компоненты

    private RelativeLayout mProfileRelativeLayout;
    /**
     * rootLinearLayout is the block moved up or down by toggleView, while mProfileRelativeLayout
     * is the panel hidden or shown inside it.
     */
    private LinearLayout rootLinearLayout;
    private ProgressBar mProgressBar;

    /**
     * The name and email fields are disabled while a profile request runs and re-enabled by the
     * request callbacks.
     */
    private EditText mUserNameEditText;
    private EditText mPhoneEditText;
    private EditText mEmailEditText;

    protected RecyclerView mParamsRecyclerView;
    protected LinearLayoutManager mParamsLayoutManager;
    /**
     * The adapter is created in onPostCreate, not onCreate, so code that runs in onCreate must not
     * use it.
     */
    protected ProfileParamsAdapter mParamsAdapter;

    // локальная рассылка событий
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Spans use the light face for the first text line of a cell and, only on the highlighted
     * cell, the regular face for the rest.
     */
    private Typeface RobotoCondensedRegular;
    private Typeface RobotoCondensedLight;

    /**
     * Starts as null, so the first setCurrentParam call always replaces the fragment; later calls
     * with the same value do nothing.
     */
    private ProfileParamsAdapter.ProfileCellType currentParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Kept in a field because prepareOrders sends the broadcast from its worker thread.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        RobotoCondensedLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        RobotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

        // установка тулбара
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.close);
        // Brought to the front so the app bar is drawn over rootLinearLayout while toggleView
        // shifts that layout above its normal position.
        View v = findViewById(R.id.appBarLayout);
        v.bringToFront();
        v.invalidate();

        rootLinearLayout = findViewById(R.id.rootLinearLayout);
        mProfileRelativeLayout = findViewById(R.id.profileRelativeLayout);

        // прогрессбар
        mProgressBar = findViewById(R.id.progressBar);

        mUserNameEditText = findViewById(R.id.userNameEditText);
        // fieldTypeface and labelTypeface both load the Regular font file, so the field text and the
        // drawable labels share one face.
        Typeface fieldTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        mUserNameEditText.setTypeface(fieldTypeface);
        mUserNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the send action with a non-empty name saves; returning false for anything
                // else leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEND && mUserNameEditText.getText().length() > 0) {
                    setProfile();
                    handled = true;
                }

                return handled;
            }
        });
        // INVISIBLE rather than GONE keeps the field's space in the layout.
        mUserNameEditText.setVisibility(View.INVISIBLE);

        mPhoneEditText = findViewById(R.id.phoneEditText);
        mPhoneEditText.setTypeface(fieldTypeface);

        Typeface labelTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        // The label is drawn as the field's left compound drawable, so it sits inside the field
        // ahead of the typed text.
        TextDrawable phoneDrawable = new TextDrawable(getApplicationContext());
        phoneDrawable.setText(getString(R.string.PHONE));
        phoneDrawable.setTypeface(labelTypeface);
        phoneDrawable.setTextSize(18);
        phoneDrawable.setTextColor(Color.BLACK);
        phoneDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        mPhoneEditText.setCompoundDrawablesWithIntrinsicBounds(phoneDrawable, null, null, null);

        mEmailEditText = findViewById(R.id.emailEditText);
        mEmailEditText.setTypeface(fieldTypeface);

        TextDrawable emailDrawable = new TextDrawable(getApplicationContext());
        emailDrawable.setText(getString(R.string.EMAIL));
        emailDrawable.setTypeface(labelTypeface);
        emailDrawable.setTextSize(18);
        emailDrawable.setTextColor(Color.BLACK);
        emailDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        mEmailEditText.setCompoundDrawablesWithIntrinsicBounds(emailDrawable, null, null, null);

        mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Same rule as the name field: only send with a non-empty email triggers
                // setProfile.
                if (actionId == EditorInfo.IME_ACTION_SEND && mEmailEditText.getText().length() > 0) {
                    setProfile();
                    handled = true;
                }

                return handled;
            }
        });
        mEmailEditText.setVisibility(View.INVISIBLE);

        mParamsRecyclerView = findViewById(R.id.paramsRecyclerView);
        mParamsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mParamsRecyclerView.setLayoutManager(mParamsLayoutManager);
        // Stays invisible until prepareParams has scrolled the initial cell to the center, so the
        // first jump is not seen.
        mParamsRecyclerView.setVisibility(View.INVISIBLE);

        mParamsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap scrolls the tapped cell to the center; the idle snap then makes it current.
                RecyclerViewUtil.scrollToView(mParamsRecyclerView, view);
            }
        }));

        mParamsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                // When scrolling stops, the cell nearest the middle is snapped to the center and
                // its parameter becomes current. NO_POSITION is skipped because a view that is
                // being removed has no adapter position.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    View child = RecyclerViewUtil.getCenterView(mParamsRecyclerView);
                    RecyclerViewUtil.scrollToView(mParamsRecyclerView, child);
                    int posParam = mParamsRecyclerView.getChildAdapterPosition(child);
                    if (posParam != RecyclerView.NO_POSITION) {
                        ProfileParamsAdapter.ProfileCellTypeParams param = mParamsAdapter.getItem(posParam);
                        setCurrentParam(param.getParam());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
                int childCount = mParamsRecyclerView.getChildCount();

                int itemWidth = mParamsRecyclerView.getChildAt(0).getWidth();
                int screenMiddleCoord = (mParamsRecyclerView.getWidth() - itemWidth) / 2;
                int startDetectScreenMiddleCoord = mParamsRecyclerView.getWidth() / 2;

                for (int j = 0; j < childCount; j++) {
                    View v = recyclerView.getChildAt(j);

                    // A pivot on the bottom edge makes scaling shrink cells toward their baseline
                    // instead of their center.
                    v.setPivotY(v.getHeight());
                    ImageView image = v.findViewById(R.id.paramImageView);
                    TextView text = v.findViewById(R.id.paramTextView);
                    String value = text.getText().toString();
                    // ind is the start of the second line; with no newline, indexOf returns -1,
                    // ind becomes 0, and the whole text gets the second-line span.
                    int ind = value.indexOf("\n") + 1;
                    Spannable spannable = new SpannableString(value);
                    // Left branch example: view width 1000 and item 200 give screenMiddleCoord
                    // 400. A cell at left 300 gets a factor of (400 - 300) / 200 = 0.5 and a scale
                    // of 0.875. A cell at left 150 is more than one width away, so the factor is 1
                    // and the scale is 0.75.
                    if (v.getLeft() <= screenMiddleCoord) {
                        float scaleVal = 0;
                        if (v.getLeft() >= (screenMiddleCoord - v.getWidth())) {
                            scaleVal = ((screenMiddleCoord - v.getLeft()) * 1.0f) / (v.getWidth());
                        } else {
                            scaleVal = 1.0f;
                        }

                        v.setScaleX((1.0f - (SCALE_DELTA_VALUE * scaleVal)));
                        v.setScaleY((1.0f - (SCALE_DELTA_VALUE * scaleVal)));

                        // выше порога startDetectScreenMiddleCoord меняем цвет
                        if (v.getLeft() > (startDetectScreenMiddleCoord - v.getWidth())) {
                            int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), ind, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            image.setColorFilter(null);

                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), ind, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    } else {
                        // Right branch: with width 1000 and screenMiddleCoord 400, the bound is
                        // 600. A cell at left 500 gets a factor of (600 - 500) / 200 = 0.5 and a
                        // scale of 0.875. A cell past 600 keeps a factor of 0 and a scale of 0.75.
                        // Both branches give 1.0 at left 400, so sizes do not jump at the center.
                        float scaleVal = 0;
                        if (v.getLeft() <= (recyclerView.getWidth() - screenMiddleCoord)) {
                            scaleVal = ((recyclerView.getWidth() - screenMiddleCoord - v.getLeft()) * 1.0f) / (v.getWidth());
                        }

                        v.setScaleX((MIN_SCALE_VALUE + (SCALE_DELTA_VALUE * scaleVal)));
                        v.setScaleY((MIN_SCALE_VALUE + (SCALE_DELTA_VALUE * scaleVal)));

                        // выше порога (recyclerView.getWidth() - startDetectScreenMiddleCoord) меняем цвет
                        if (v.getLeft() < (recyclerView.getWidth() - startDetectScreenMiddleCoord)) {
                            int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), ind, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            image.setColorFilter(null);

                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), ind, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // A new SpannableString built from the plain text each pass replaces the spans
                    // from the previous pass.
                    text.setText(spannable);
                }
            }
        });

        mParamsRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // After each layout pass, styles are reset by child index, not by geometry. Only
                // with an odd child count does the middle index get full size and the highlight;
                // for example, 5 children highlight index 2. With an even count, middle stays -1
                // and every cell is shrunk until the next scroll restyles them.
                int count = mParamsRecyclerView.getChildCount();
                int middle = -1;

                if (count % 2 != 0) {
                    middle = count / 2;
                }

                for (int i = 0; i < count; i++) {
                    View view = mParamsRecyclerView.getChildAt(i);
                    if (view != null) {
                        view.setPivotY(view.getHeight());

                        ImageView image = view.findViewById(R.id.paramImageView);

                        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);

                        TextView text = view.findViewById(R.id.paramTextView);
                        String value = text.getText().toString();
                        int ind = value.indexOf("\n") + 1;
                        Spannable spannable = new SpannableString(value);

                        if (i == middle) {
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), ind, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                            view.setScaleX(1.0f);
                            view.setScaleY(1.0f);
                        } else {
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, ind, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), ind, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            image.setColorFilter(null);
                            view.setScaleX(MIN_SCALE_VALUE);
                            view.setScaleY(MIN_SCALE_VALUE);
                        }

                        text.setText(spannable);
                    }
                }
            }
        });

        // Both requests start at once and run independently; each one does nothing when there is
        // no active profile id.
        getProfile();

        getOrdersHistory();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The adapter is built with a null argument; prepareParams then waits before reading child
        // sizes from it.
        mParamsAdapter = new ProfileParamsAdapter(null);
        mParamsRecyclerView.setAdapter(mParamsAdapter);

        // Tariff is the cell centered first, so the tariffs fragment is the initial content.
        prepareParams(ProfileParamsAdapter.ProfileCellType.Tariff);
    }

    @Override
    protected void onResume() {
        super.onResume();

        GAUtil.trackGAScreen(this, "Экран профиля");

        // принудительно скрываем клавиатуру
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Forwards focus changes only to the fragment tagged "TariffsFragment", the same tag
        // setCurrentParam uses. The cast means that fragment must implement
        // WindowFocusChangedListener.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed()) {
            Fragment currentFragment = fragmentManager.findFragmentByTag("TariffsFragment");
            if (currentFragment != null) {
                ((WindowFocusChangedListener) currentFragment).onWindowFocusChanged(hasFocus);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_order_params, menu);

        final MenuItem item = menu.findItem(R.id.action_hide);
        // Kept in a field so the public toggleView() can rotate the same arrow; it stays null
        // until the menu is created.
        hideMenuItem = item;
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView(item, v);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void toggleView(final MenuItem item, final View v) {

        // Expanding: the content block is first moved up by the panel's measured height, the panel
        // becomes visible as the animation starts, and the block slides down to 0. Collapsing: the
        // block slides up, and at the end the panel is set GONE and Y is reset to 0, so the
        // remaining content reflows into place without a visible jump.
        if (mProfileRelativeLayout.getVisibility() == View.GONE) {
            // показываем панель профиля
            rootLinearLayout.setY(-mProfileRelativeLayout.getMeasuredHeight());
            rootLinearLayout.animate().translationY(0).withStartAction(new Runnable() {
                @Override
                public void run() {
                    mProfileRelativeLayout.setVisibility(View.VISIBLE);
                }
            });

            // The arrow turns -180 on expand and +180 on collapse, so its direction always matches
            // the panel state.
            item.getActionView().animate().rotationBy(-180f);
        } else {
            rootLinearLayout.animate().translationY(-mProfileRelativeLayout.getMeasuredHeight()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mProfileRelativeLayout.setVisibility(View.GONE);
                    rootLinearLayout.setY(0);
                }
            });

            item.getActionView().animate().rotationBy(180f);
        }
    }

    private MenuItem hideMenuItem;

    /**
     * Collapse only: does nothing when the panel is already GONE. It rotates the arrow by the same
     * +180 as the collapse branch above, so the arrow stays consistent with toggleView(item, v).
     */
    public void toggleView() {

        if (mProfileRelativeLayout.getVisibility() != View.GONE) {
            rootLinearLayout.animate().translationY(-mProfileRelativeLayout.getMeasuredHeight()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mProfileRelativeLayout.setVisibility(View.GONE);
                    rootLinearLayout.setY(0);
                }
            });

            if (hideMenuItem != null) {
                hideMenuItem.getActionView().animate().rotationBy(180f);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The close icon in the toolbar finishes the screen with RESULT_CANCELED.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setCurrentParam(final ProfileParamsAdapter.ProfileCellType currentParam) {
        // The field is updated before the UI-thread check, so if the transaction is skipped
        // because the activity is finishing, a later call with the same value will not retry it.
        if (this.currentParam != currentParam) {
            this.currentParam = currentParam;

            // runOnUiThread runs at once when already on the UI thread, as it is from the scroll
            // listener and prepareParams, and posts otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // Committing to a destroyed fragment manager or while finishing would fail, so
                    // the swap is skipped then.
                    if (!fragmentManager.isDestroyed() && !isFinishing()) {
                        // Parameter values other than Tariff and History leave the container
                        // unchanged.
                        switch (currentParam) {
                            case Tariff:
                                // текущий фрагмент
                                TariffsFragment tariffsFragment = new TariffsFragment();
                                fragmentManager.beginTransaction().replace(R.id.container, tariffsFragment, "TariffsFragment").commit();
                                break;

                            case History:
                                // текущий фрагмент
                                OrdersHistoryFragment ordersHistoryFragment = new OrdersHistoryFragment();
                                fragmentManager.beginTransaction().replace(R.id.container, ordersHistoryFragment, "OrdersHistoryFragment").commit();
                                break;
                        }
                    }
                }

            });
        }
    }

    public ProfileParamsAdapter.ProfileCellType getCurrentParam() {
        return currentParam;
    }

    private void prepareParams(final ProfileParamsAdapter.ProfileCellType paramToSelect){
        // Delayed 500 ms so the RecyclerView has children to measure; the code reads
        // getChildAt(0).
        mParamsRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The adapter's center item is the reference point. The ordinal difference to the
                // target assumes neighbouring items follow the enum order. For example, if the
                // center item has ordinal 1 and the target has ordinal 0, delta is -1 and the
                // position moves one left.
                int paramPosition = mParamsAdapter.getItemCount() / 2;
                ProfileParamsAdapter.ProfileCellTypeParams selectedParam = mParamsAdapter.getItem(paramPosition);
                int delta = paramToSelect.ordinal() - selectedParam.getParam().ordinal();

                paramPosition += delta;
                int itemWidth = mParamsRecyclerView.getChildAt(0).getMeasuredWidth();

                // The offset centers the item: with a view width of 1000 and an item width of 200,
                // its left edge is placed at 1000 / 2 - 200 / 2 = 400, which matches
                // screenMiddleCoord in onScrolled.
                mParamsLayoutManager.scrollToPositionWithOffset(paramPosition, mParamsLayoutManager.getWidth() / 2 - itemWidth / 2);

                setCurrentParam(paramToSelect);

                mParamsRecyclerView.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Does nothing without an active profile id. Otherwise the fields are disabled while the
     * request runs, and all UI changes in the callbacks go through runOnUiThread.
     */
    private void getProfile() {
        String profileId = NexiApplication.getActiveProfile().getProfileId(getApplicationContext());
        if (!TextUtils.isEmpty(profileId)) {
            // показываем прогрессбар
            mProgressBar.setVisibility(View.VISIBLE);

            mUserNameEditText.clearFocus();
            mUserNameEditText.setEnabled(false);
            mEmailEditText.clearFocus();
            mEmailEditText.setEnabled(false);

            RosTaxi rosTaxi = NexiApplication.getRosTaxi();
            rosTaxi.getClientProfileByClientId(profileId, new RosTaxiUpdateProfileListener() {
                @Override
                public void onSuccess(final RosTaxiClientProfileResponse response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // скрываем прогрессбар
                            mProgressBar.setVisibility(View.GONE);
                            mUserNameEditText.setEnabled(true);
                            mEmailEditText.setEnabled(true);

                            // A null response leaves the fields' texts as they were.
                            if (response != null) {
                                mUserNameEditText.setText(response.getName());
                                // The phone number is shown after
                                // PhoneNumberUtil.cleanPhoneNumber; only name and email are sent
                                // back by setProfile.
                                mPhoneEditText.setText(PhoneNumberUtil.cleanPhoneNumber(response.getPhone()));
                                mEmailEditText.setText(response.getEmail());
                            }
                        }
                    });
                }

                // This request reports through the response variant, so the no-argument success
                // callback is left empty.
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int statusCode) {
                    // Failure logs the status code, re-enables editing and shows dialog 1000.
                    LogUtil.Loge("getClientProfileByClientId statusCode:" + statusCode);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // скрываем прогрессбар
                            mProgressBar.setVisibility(View.GONE);
                            mUserNameEditText.setEnabled(true);
                            mEmailEditText.setEnabled(true);

                            showDialogById(1000);
                        }
                    });
                }
            });
        }
    }

    private void setProfile() {
        String profileId = NexiApplication.getActiveProfile().getProfileId(getApplicationContext());
        if (!TextUtils.isEmpty(profileId)) {
            // Both values are read from the fields as they stand, so an empty email is sent when
            // only the name was filled.
            String name = mUserNameEditText.getText().toString();
            String email = mEmailEditText.getText().toString();

            // показываем прогрессбар
            mProgressBar.setVisibility(View.VISIBLE);

            mUserNameEditText.clearFocus();
            mUserNameEditText.setEnabled(false);
            mEmailEditText.clearFocus();
            mEmailEditText.setEnabled(false);

            RosTaxi rosTaxi = NexiApplication.getRosTaxi();
            rosTaxi.setClientProfileByClientId(profileId, name, email, new RosTaxiUpdateProfileListener() {
                // The save request reports through the no-argument onSuccess, so the response
                // variant is left empty.
                @Override
                public void onSuccess(RosTaxiClientProfileResponse response) {

                }

                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // скрываем прогрессбар
                            mProgressBar.setVisibility(View.GONE);
                            mUserNameEditText.setEnabled(true);
                            mEmailEditText.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode) {
                    LogUtil.Loge("setClientProfileByClientId statusCode:" + statusCode);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // скрываем прогрессбар
                            mProgressBar.setVisibility(View.GONE);
                            mUserNameEditText.setEnabled(true);
                            mEmailEditText.setEnabled(true);

                            showDialogById(1000);
                        }
                    });
                }
            });
        }
    }

    private void getOrdersHistory() {
        String profileId = NexiApplication.getActiveProfile().getProfileId(getApplicationContext());
        if (!TextUtils.isEmpty(profileId)) {

            RosTaxi rosTaxi = NexiApplication.getRosTaxi();
            rosTaxi.getOrdersHistoryByClientId(profileId, new RosTaxiOrdersHistoryListener() {
                @Override
                public void onStatusSuccess(final RosTaxiOrder[] orders) {
                    prepareOrders(orders);
                }

                @Override
                public void onFailure(int statusCode) {
                    LogUtil.Loge("getOrdersHistoryByClientId statusCode:" + statusCode);
                    showDialogById(1000);
                }
            });
        }
    }

    private void prepareOrders(final RosTaxiOrder[] orders) {
        // Runs off the UI thread because it reads the database, and it only needs the field set in
        // onCreate to broadcast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Order> orderHashMap = new HashMap<>();

                SQLiteDatabase db = NexiApplication.getDB();
                ArrayList<Order> ordersDb = dbOpenHelper.fetchOrders(db);
                // Local orders are indexed by id so each server order can be matched in one
                // lookup.
                for(Order orderDb: ordersDb){
                    orderHashMap.put(orderDb.getOrderId(), orderDb);
                }

                for (int i = 0; i < orders.length; i++) {
                    RosTaxiOrder orderRt = orders[i];
                    Order orderDb = orderHashMap.get(orderRt.getId());

                    // A local order with a positive sum is kept. Any other server order, whether
                    // new or matching a local one with sum 0 or less, overwrites the map entry. If
                    // the server array repeats an id, the later entry wins unless a kept local
                    // order blocks both.
                    if(orderDb != null && orderDb.getSum() > 0.0d){
                        LogUtil.Log("order exists: " + orderDb.toString());
                    } else {
                        // The merged map is kept only in memory; nothing in this method writes it
                        // back to the database.
                        Order orderDbFromRt = new Order(orderRt);
                        orderHashMap.put(orderDbFromRt.getOrderId(), orderDbFromRt);
                    }
                }

                ArrayList<Order> ordersHistory = new ArrayList<>(orderHashMap.values());
                Collections.sort(ordersHistory, new Comparator<Order>() {
                    @Override
                    public int compare(Order s1, Order s2) {
                        // The comparison is negated, so the newest date comes first.
                        return -s1.getDate().compareTo(s2.getDate());
                    }
                });

                // сохраняем историю в активном профиле
                NexiApplication.getActiveProfile().setOrders(ordersHistory);

                // рассылаем обновление истории заказов
                Intent intent = new Intent("orders_update");
                // Listeners registered for "orders_update" read the new list from the active
                // profile; the intent carries no data.
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        }).start();

    }

    /**
     * Both dialog callbacks are empty, so any button in a dialog raised here only closes it.
     */
    @Override
    public void onChoose(int dlgId, int btnId) {
    }

    @Override
    public void onChooseWithCommand(int dlgId, int btnId, Intent intent) {
    }
}
