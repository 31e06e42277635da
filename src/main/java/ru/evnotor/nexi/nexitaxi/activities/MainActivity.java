/*
 * Runs the main booking screen. It plays an intro video until two loads have finished, counted in
 * loadingFinished: the tariff list being shown and the HTML map page reporting that it is ready.
 * Device fixes come from coarse and fine listeners and are pushed into the map as javascript:
 * URLs. The map page answers by navigating to custom scheme URLs, which the WebViewClient
 * intercepts. Those answers become a Place that is stored as the current order's pickup. On each
 * resume the stored active orders are checked against the server, and if one is still active the
 * screen hands off to OrderActivity.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxi;
import com.allavia.rostaxiclient.RosTaxiOrderStatus;
import com.allavia.rostaxiclient.RosTaxiOrderStatusResponse;
import com.allavia.rostaxiclient.RosTaxiTariff;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderStatusListener;
import com.allavia.rostaxiclient.listeners.RosTaxiTariffsListener;
import com.skyfishjy.library.RippleBackground;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragmentAction;
import ru.evnotor.nexi.nexitaxi.listeners.CurrentLocationListener;
import ru.evnotor.nexi.nexitaxi.listeners.MapListener;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.services.OrderStatusService;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.IOUtil;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.utils.WebAppInterface;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.allavia.appupdater.UpdateRoutines;

/**
 * Relies on TariffsActivity for mTariffsAdapter, mTariffsRecyclerView, mTariffsLayoutManager and
 * the two shadow views. It takes map callbacks through MapListener, location fixes through
 * LocationListener and dialog button choices through AlertDialogFragmentAction.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TariffsActivity implements AlertDialogFragmentAction, MapListener, LocationListener {

    /**
     * Request codes for startActivityForResult. They must stay distinct, because onActivityResult
     * tells the answering screen apart only by this number. Several are also passed to the started
     * screen under REQUEST_CODE.
     */
    private static final int ACTIVITY_SEARCH_CODE = 105;
    public static final int ACTIVITY_ENTER_FAVORITE_CODE = 106;
    public static final int ACTIVITY_ORDER_PARAMS_CODE = 107;
    public static final int ACTIVITY_AUTHORIZE_CODE = 108;
    private static final int ACTIVITY_CAROUSEL_CODE = 110;
    public static final int ACTIVITY_ORDER_CODE = 109;
    /**
     * Permission request codes, matched in onRequestPermissionsResult. Only the two location codes
     * are handled here.
     */
    public static final int PERMISSION_ACCESS_CALL_PHONE = 10;
    private static final int PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private static final int PERMISSION_ACCESS_FINE_LOCATION = 12;

    /**
     * Extra keys shared with the screens this activity starts or feeds.
     */
    public static final String ADDRESS_FROM = "address_from";
    public static final String ADDRESS_TO = "address_to";
    public static final String CHILD_SEAT = "child_seat";
    public static final String COMMENTS = "description";
    public static final String ORDER_ID_PARAM = "orderidparam";
    public static final String ORDER_PARAM = "orderparam";
    public static final String PAYMENT = "payment";
    public static final String REQUEST_CODE = "request_code";
    public static final String TIME = "time";

    private VideoView mVideoView;
    private Button mNextButton;
    protected ImageView mPinImageView;
    protected WebView mWebView;
    protected ProgressBar mProgressBar;
    private TextView mAddressTextView;
    private TextView mChangeAddressTextView;
    private RippleBackground mRippleBackground;
    /**
     * Separate listener objects for the two engines, so the coarse one can be unregistered on its
     * own while the fine one keeps reporting.
     */
    private CurrentLocationListener mCoarseLocationListener;
    private CurrentLocationListener mFineLocationListener;
    /**
     * Most recent position, rebuilt as a new Location on every fix. It stays null until the first
     * fix or the map-ready callback fills in the default coordinates.
     */
    protected Location currentLocation;
    protected TextView mTimeToDriveTextView;

    // identifies pin item
    @DrawableRes
    protected int mPinResId = R.drawable.new_checkin_logo;

    // identifies that user is scrolling the map
    protected AtomicBoolean isUserMovedMap;

    /**
     * Counts finished loads. getTariffs and onMapInitialized each add one. The video completion
     * listener keeps replaying the intro until the count reaches 2, then resets it to 0.
     */
    protected AtomicInteger loadingFinished;

    /**
     * Stays null until the first tariffs response. getTariffs fetches only while it is null, and
     * onProfile opens the profile only when it is non-null.
     */
    private ArrayList<RosTaxiTariff> rates;

    /**
     * Makes the geocoder error dialog and the no-internet redirect fire at most once between
     * resumes. onResume clears it.
     */
    private boolean mUserWasNotifiedAboutGeocoderError;

    /**
     * Last answer from the page's point-availability check. It starts as true.
     */
    protected AtomicBoolean isPointAvailable;

    /**
     * Tariff chosen last, either by a tap, by initCurrentTariff or by the carousel. onRateTap
     * compares against it to detect a second tap on the same tariff.
     */
    private Rate previousRate;

    /**
     * Bridge object exposed to the page's script. Its init callback reaches onMapInitialized.
     */
    protected WebAppInterface mWebAppInterface;

    /**
     * The page reports events by navigating to custom scheme URLs. Returning true cancels that
     * navigation, so the WebView stays on the map page while the handler acts on the URL.
     */
    protected WebViewClient mWebViewClient = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.Log(url);
            // map
            if (url.startsWith("mapinitscheme://")) {
                // Map ready: center on the last fix if there is one. Otherwise store the default
                // coordinates as currentLocation, so findMe has a position to return to later.
                if (currentLocation != null) {
                    updateMapPosition(currentLocation.getLatitude(), currentLocation.getLongitude());
                }
                else {
                    double latitude = ActiveProfile.MOSCOW_CENTER_LATITUDE;
                    double longitude = ActiveProfile.MOSCOW_CENTER_LONGITUDE;
                    currentLocation = new Location("currentLocation");
                    currentLocation.setLatitude(latitude);
                    currentLocation.setLongitude(longitude);
                    updateMapPosition(latitude, longitude);
                }

                return true;
            }

            if (url.startsWith("mousemovescheme://")) {
                // Value read from one character past "panto" to the end. For example
                // "...panto=true" gives "true", which clears isUserMovedMap and re-aims the map at
                // the pin. parseBoolean gives false for anything other than "true" (ignoring
                // case), so any other value counts as a user move.
                String key = "panto";
                int keyIndex = url.indexOf(key);
                if (keyIndex != -1) {
                    String panto = url.substring(key.length() + keyIndex + 1);
                    isUserMovedMap.set(!Boolean.parseBoolean(panto));
                    if (!isUserMovedMap.get()) {
                        updateMapToPin();
                    }
                }

                return true;
            }

            // Address lookups from the page are parsed into a Place by onAddressNameScheme.
            if (url.startsWith("addressscheme://")) {
                onAddressNameScheme(url);
                return true;
            }

            // Mouse-enter and route events are swallowed with no action.
            if (url.startsWith("mouseenterscheme://")) {
                return true;
            }

            // When the pointer leaves the map, the map is re-aimed so the point under the pin tip
            // matches the on-screen pin.
            if (url.startsWith("mouseleavescheme://")) {
                updateMapToPin();
                return true;
            }

            if (url.startsWith("routescheme://")) {
                return true;
            }

            // Plain http and intent links are cancelled, so the WebView never leaves the map page.
            if (url.startsWith("http://") || url.startsWith("intent://")) {
                return true;
            }

            if (url.startsWith("pointavailablescheme://")) {
                // Parsed the same way as "panto". For example "...availablePoint=false" gives
                // false, which, once between resumes, marks the error as shown and redirects to
                // NoInternetActivity.
                String key = "availablePoint";
                int keyIndex = url.indexOf(key);
                if (keyIndex != -1) {
                    String status = url.substring(key.length() + keyIndex + 1);
                    isPointAvailable.set(Boolean.parseBoolean(status));
                    if (!isPointAvailable.get() && !mUserWasNotifiedAboutGeocoderError) {
                        // here is the error
                        mUserWasNotifiedAboutGeocoderError = true;

                        showNoInternetActivity();
                    }
                }

                return true;
            }

            // Any other URL gets the default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Callback used by older platforms. It only logs, and the page stays as loaded.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            LogUtil.Loge(description);
        }

        // Callback used from API 23. It only logs the error before the default handling runs.
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            LogUtil.Loge(error.toString());

            super.onReceivedError(view, request, error);
        }
    };

    /**
     * Starts NoInternetActivity as a new task, stops the intro video and hides the shadows.
     * onResume later restarts the video and reloads the map when it sees the "NoInternetActivity"
     * extra.
     */
    private void showNoInternetActivity() {
        Intent act = new Intent(getApplicationContext(), NoInternetActivity.class);
        act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(act);
        mVideoView.stopPlayback();
        mLeftShadowView.setVisibility(View.INVISIBLE);
        mRightShadowView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must exist before the video starts, because its completion listener and the load
        // callbacks all read or add to this counter.
        loadingFinished = new AtomicInteger(0);
        mVideoView = findViewById(R.id.videoView);
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" +  R.raw.introsplash);
        mVideoView.setVideoURI(uri);

        // Consumes every touch, so the splash cannot be paused or tapped and touches do not reach
        // the views beneath it.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                LogUtil.Log();
                // On each completion: once both loads have been counted, hide and stop the video
                // on the UI thread and show the shadows. Otherwise play it again, so the splash
                // loops until loading is done.
                if (loadingFinished.get() >= 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingFinished.set(0);
                            mVideoView.setVisibility(View.GONE);
                            mVideoView.stopPlayback();
                            mLeftShadowView.setVisibility(View.VISIBLE);
                            mRightShadowView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    mediaPlayer.start();
                }
            }
        });
        mVideoView.requestFocus(0);
        mVideoView.start();
        mVideoView.setVisibility(View.VISIBLE);

        // Reschedules the order-status alarm on every creation. getIntentForScheduler cancels and
        // replaces the previous PendingIntent.
        startScheduler(getApplicationContext());

        // Both listeners report back to onLocationChanged here.
        mCoarseLocationListener = new CurrentLocationListener();
        mCoarseLocationListener.setOnLocationListener(this);

        mFineLocationListener =  new CurrentLocationListener();
        mFineLocationListener.setOnLocationListener(this);

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.menu);

        mAddressTextView = findViewById(R.id.addressTextView);
        mChangeAddressTextView = findViewById(R.id.changeAddressTextView);
        setupChangeAddress();

        mNextButton = findViewById(R.id.nextButton);
        setupNextButton();

        mProgressBar = findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the accent color.
        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
        mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        mWebView = findViewById(R.id.webView);
        // The map stays hidden until onMapInitialized calls showUI.
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebAppInterface = new WebAppInterface(getApplicationContext());
        mWebAppInterface.setOnInitListener(this);
        // The page's script reaches the bridge by the name "Nexi".
        mWebView.addJavascriptInterface(mWebAppInterface, "Nexi");
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadUrl("file:///android_asset/map.html");

        // WebView callbacks run on the UI thread after onCreate returns, so these flags exist
        // before any scheme URL reads them.
        isUserMovedMap = new AtomicBoolean(false);
        isPointAvailable = new AtomicBoolean(true);

        ViewTreeObserver vto = findViewById(R.id.root).getViewTreeObserver();
        if (vto.isAlive()) {
            // Runs on every layout pass and is never removed, so the pin offset is recomputed and
            // sent to the page after each layout change.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateYOffset();
                }
            });
        }

        mPinImageView = findViewById(R.id.pinImageView);
        mTimeToDriveTextView = findViewById(R.id.timeToDriveTextView);
        mTimeToDriveTextView.setVisibility(View.INVISIBLE);
        mRippleBackground = findViewById(R.id.rippleBackground);
        mRippleBackground.setVisibility(View.INVISIBLE);

        // Only on a fresh creation. A recreated activity skips this, and later intents arrive
        // through onNewIntent.
        if (savedInstanceState == null) {
            processIncomingIntent(getIntent());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIncomingIntent(intent);
    }

    private void processIncomingIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            LogUtil.Log(action);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        UpdateRoutines updater = UpdateRoutines.getInstance();
        // Checks for an app update on every start.
        updater.checkForUpdates(this, getFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-arms the one-time geocoder error handling for this visit to the screen.
        mUserWasNotifiedAboutGeocoderError = false;

        GAUtil.trackGAScreen(this, "Главный экран");

        Intent intent = getIntent();
        if (intent != null) {
            // Coming back from NoInternetActivity: replay the splash and reload the map page. The
            // extra is removed so later resumes do not reload again.
            boolean fromNoInternet = intent.getBooleanExtra("NoInternetActivity", false);
            if (fromNoInternet) {
                mVideoView.requestFocus(0);
                mVideoView.start();
                mVideoView.setVisibility(View.VISIBLE);
                mWebView.loadUrl("file:///android_asset/map.html");
                intent.removeExtra("NoInternetActivity");
            }
        }

        // Restores the pin image, loads or re-shows tariffs, registers both location engines, then
        // checks stored orders. The last step may leave this screen for OrderActivity.
        setPinWithLogo();

        getTariffs();

        // update user position and the map
        addCoarseLocationEngine();
        addFineLocationEngine();

        updateOrders();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops location updates while the screen is not in the foreground. onResume registers
        // them again.
        stopFineLocationEngine();
        stopCoarseLocationEngine();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items report true. Unknown ids fall through to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onProfile();
                break;
            case R.id.action_location:
                findMe();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Asks the page whether the map is initialized and clears the user-moved flag, so later fixes
     * re-center the map again. If a position is already known, it re-centers right away.
     */
    public void findMe() {
        checkIfMapInitialized();

        isUserMovedMap.set(false);
        if (currentLocation != null) {
            updateMapPosition(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    /**
     * An unauthorized user is sent to AuthorizeActivity. An authorized user reaches the profile
     * only after tariffs have loaded. Before that the tap does nothing.
     */
    private void onProfile() {
        // if authorization is needed
        if (!NexiApplication.getActiveProfile().isAuthorized(getApplicationContext())) {
            // show authorization activity
            Intent i = new Intent(getApplicationContext(), AuthorizeActivity.class);
            i.putExtra(REQUEST_CODE, ACTIVITY_AUTHORIZE_CODE);
            startActivityForResult(i, ACTIVITY_AUTHORIZE_CODE);
        }
        else {
            // if tariffs are loaded
            if (rates != null) {
                // show profile activity
                Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pickup chosen in address search replaces the current order's from place and moves the
        // map to it. A RESULT_OK answer is expected to carry data.
        if (requestCode == ACTIVITY_SEARCH_CODE) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra(ADDRESS_FROM)) {
                    Place place = data.getParcelableExtra(ADDRESS_FROM);

                    NexiApplication.getActiveProfile().getCurrentOrder().setFrom(place);

                    updateMap(place);
                }
            }
        }
        else if (requestCode == ACTIVITY_ORDER_PARAMS_CODE) {
            // Order parameters cancelled: reset the tariff to Comfort and clear the order, but
            // keep a valid pickup and re-show it. Without a valid pickup, return to the device
            // position.
            if (resultCode == RESULT_CANCELED) {
                initCurrentTariff();
                Place from = NexiApplication.getActiveProfile().getCurrentOrder().getFrom();
                NexiApplication.getActiveProfile().getCurrentOrder().clearOrder();
                if (from != null && from.isValid()) {
                    NexiApplication.getActiveProfile().getCurrentOrder().setFrom(from);
                    updateMap(from);
                }
                else {
                    findMe();
                }
            }
        }
        else if (requestCode == ACTIVITY_CAROUSEL_CODE) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("tariff")) {
                    RosTaxiTariff tariff = data.getParcelableExtra("tariff");
                    if (tariff != null) {
                        Rate rate = tariff.getRate();
                        NexiApplication.getActiveProfile().getCurrentOrder().setCategory(rate);
                        previousRate = rate;

                        // The middle item is the reference, and the target sits as many positions
                        // away as the ordinals differ. For example, with 7 items the middle is
                        // index 3. If its type ordinal is 2 and the chosen ordinal is 4, the
                        // position is 3 + 4 - 2 = 5. The offset, half the list width minus half an
                        // item width, puts that item in the center.
                        int selectedTariffIndex = mTariffsAdapter.getItemCount() / 2;
                        RosTaxiTariff t = mTariffsAdapter.getItem(selectedTariffIndex);
                        if (t != null) {
                            Rate selectedRate = t.getRate();
                            int position = selectedTariffIndex + rate.getRateType().ordinal() - selectedRate.getRateType().ordinal();
                            int itemWidth = mTariffsRecyclerView.getChildAt(0).getMeasuredWidth();
                            mTariffsLayoutManager.scrollToPositionWithOffset(position, mTariffsLayoutManager.getWidth() / 2 - itemWidth / 2);
                        }

                        // Shows the chosen tariff in the toolbar title.
                        setupToolbarTitle(rate);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted request retries registering the matching engine. A denial leaves that engine
        // off until the next resume asks again.
        switch (requestCode) {
            case PERMISSION_ACCESS_COARSE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addCoarseLocationEngine();
                }
                break;
            case PERMISSION_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addFineLocationEngine();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the best provider for coarse criteria. Because enabledOnly is false, a disabled
     * provider can be returned. From API 23 without permission, the request is made here and
     * registering waits for onRequestPermissionsResult. Updates are asked for at least 1000 ms
     * apart with no minimum distance.
     */
    private void addCoarseLocationEngine() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        String provider = locationManager.getBestProvider(criteria, false);
        LogUtil.Log(provider);

        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_ACCESS_COARSE_LOCATION);
                allow = false;
            }
        }

        if (allow) {
            locationManager.requestLocationUpdates(provider, CurrentLocationListener.GPS_UPDATE_DURATION, 0, mCoarseLocationListener);
        }
    }

    /**
     * Same as addCoarseLocationEngine, but with fine accuracy and the fine permission, feeding
     * mFineLocationListener.
     */
    private void addFineLocationEngine() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        String provider = locationManager.getBestProvider(criteria, false);
        LogUtil.Log(provider);

        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
                allow = false;
            }
        }

        if (allow) {
            locationManager.requestLocationUpdates(provider, CurrentLocationListener.GPS_UPDATE_DURATION, 0, mFineLocationListener);
        }
    }

    /**
     * Unregisters only when the permission check passes. Below API 23 it always unregisters.
     */
    protected void stopCoarseLocationEngine() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                allow = false;
            }
        }

        if (allow) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mCoarseLocationListener);
        }
    }

    /**
     * Unregisters the fine listener under the same permission check as stopCoarseLocationEngine.
     */
    protected void stopFineLocationEngine() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                allow = false;
            }
        }

        if (allow) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mFineLocationListener);
        }
    }

    /**
     * True when the fix came from the network provider, a position is already known and GPS is
     * enabled. The caller then drops the coarse engine and relies on the fine one.
     */
    private boolean checkIfNetworkProviderNoLongerNeeded(Location location) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(location.getProvider())
                && currentLocation != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (checkIfNetworkProviderNoLongerNeeded(location)) {
            stopCoarseLocationEngine();
        }

        // A null fix falls back to the default coordinates.
        double latitude = location != null ? location.getLatitude(): ActiveProfile.MOSCOW_CENTER_LATITUDE;
        double longitude = location != null ? location.getLongitude(): ActiveProfile.MOSCOW_CENTER_LONGITUDE;
        currentLocation = new Location("currentLocation");
        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);

        // Asks the page whether this point is usable. The answer returns through
        // pointavailablescheme.
        isPointAvailable(latitude, longitude);

        // if user dont moved the map
        if (!isUserMovedMap.get()) {
            // Marker and camera follow the device only while the user has not panned the map away.
            updateUserPosition(latitude, longitude);
            updateMapPosition(latitude, longitude);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Styles the whole label with a custom font, the accent color and an underline.
     */
    private void setupChangeAddress() {
        Typeface robotoSlabLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Light.ttf");
        String text = getString(R.string.change_address);
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", robotoSlabLight), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mChangeAddressTextView.setText(spannable);
    }

    /**
     * Styles the whole button label with a custom font and the orange color.
     */
    private void setupNextButton() {
        Typeface robotoSlabRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Regular.ttf");
        String text = getString(R.string.next);
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", robotoSlabRegular), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorOrange);
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNextButton.setText(spannable);
    }

    /**
     * Opens address search for the pickup field, pre-filled with the current pickup address.
     * onChoose calls this with a null view.
     */
    public void onChangeAddress(View view) {
        Intent i = new Intent(this, AddressSearchActivity.class);
        i.putExtra(ORDER_PARAM, Order.OrderParam.From.ordinal());
        i.putExtra("address_text", NexiApplication.getActiveProfile().getCurrentOrder().getFrom().getAddress());
        i.putExtra(REQUEST_CODE, ACTIVITY_SEARCH_CODE);
        startActivityForResult(i, ACTIVITY_SEARCH_CODE);
    }

    /**
     * Opens order parameters. A cancel there is handled in onActivityResult.
     */
    public void onNext(View view) {
        Intent i = new Intent(this, OrderParamsActivity.class);
        i.putExtra(REQUEST_CODE, ACTIVITY_ORDER_PARAMS_CODE);
        startActivityForResult(i, ACTIVITY_ORDER_PARAMS_CODE);
    }

    /**
     * Ignored until at least one tariff is loaded. Otherwise the label is made visible and, only
     * for a non-empty address, its text and the order's pickup are replaced. An empty or null
     * place leaves the previous text and pickup in place.
     */
    public void onAddressChanged(final Place place) {
        if (isTariffsLoaded()) {
            mAddressTextView.post(new Runnable() {
                @Override
                public void run() {
                    mAddressTextView.setVisibility(View.VISIBLE);

                    if (place != null) {
                        String address = place.getAddress();
                        if (!TextUtils.isEmpty(address)) {
                            Typeface robotoCondensedLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
                            Spannable spannable = new SpannableString(address);
                            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", robotoCondensedLight), 0, address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mAddressTextView.setText(spannable);
                            NexiApplication.getActiveProfile().getCurrentOrder().setFrom(place);
                        }
                    }
                }
            });
        }
    }

    protected void onAddressNameScheme(String url) {
        String name = "name";
        int nameIndex = url.indexOf(name);
        if (nameIndex != -1) {
            String lat = "lat";
            int latIndex = url.indexOf(lat);
            if (latIndex != -1) {
                // get address
                String full_address = url.substring(name.length() + nameIndex + 1, latIndex - 1);

                // get information about current location
                int loci = url.indexOf("&loc=");
                // Each marker's length plus its index gives the start of its value. For example,
                // loci + 5 skips "&loc=".
                int thori = url.indexOf("&thor=");
                int premi = url.indexOf("&prem=");
                int endi = url.indexOf("&end=");
                String city = url.substring(loci + 5, thori);
                String street = url.substring(thori + 6, premi);
                String house = url.substring(premi + 6, endi);

                // Decodes percent-encoding. If decoding fails, the raw values that were already
                // split out are kept.
                try {
                    full_address = URLDecoder.decode(full_address, "UTF-8");
                    city = URLDecoder.decode(city, "UTF-8");
                    street = URLDecoder.decode(street, "UTF-8");
                    house= URLDecoder.decode(house, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    LogUtil.Loge(e);
                }

                // Defaults are used only until the coordinates are parsed. A Place is built only
                // when "long" is present.
                double latitude = ActiveProfile.MOSCOW_CENTER_LATITUDE;
                double longitude = ActiveProfile.MOSCOW_CENTER_LONGITUDE;
                String longi = "long";
                int longIndex = url.indexOf(longi);
                if (longIndex != -1) {
                    // get coordinates
                    String latValue = url.substring(lat.length() + latIndex + 1, longIndex - 1);
                    if (latValue != null) {
                        latitude = Double.valueOf(latValue);
                    }
                    // Longitude runs up to "&loc=", so the location fields must follow the
                    // coordinates.
                    String longValue = url.substring(longi.length() + longIndex + 1, loci);
                    if (longValue != null) {
                        longitude = Double.valueOf(longValue);
                    }

                    Place place = new Place(full_address, latitude, longitude);
                    place.setCity(city);
                    place.setStreet(street);
                    place.setHouse(house);

                    onAddressChanged(place);
                }
            }
        }
        else {
            // A URL without "name" is a failed lookup. Dialog 13 is shown once per resume, and
            // onChoose turns its first button into opening address search.
            if (!mUserWasNotifiedAboutGeocoderError) {
                // turn it on
                mUserWasNotifiedAboutGeocoderError = true;

                // show dialog
                showDialogById(13);
            }
        }
    }

    /**
     * Marks the map as user-moved, so later device fixes do not pull it away from the chosen
     * place. It then moves the marker and camera there (moveMarker true) and shows the address.
     */
    public void updateMap(final Place place) {
        if (place != null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    Location location = place.getLocation();
                    if (location != null) {
                        isUserMovedMap.set(true);
                        updateUserPosition(location.getLatitude(), location.getLongitude());
                        updateMapPosition(location.getLatitude(), location.getLongitude(), true);
                    }
                    onAddressChanged(place);
                }
            });
        }
    }

    /**
     * Fetches tariffs only once. On success they are stored in the profile and in rates, and the
     * list is filled. After 500 ms the list selects Comfort, becomes visible and counts one
     * finished load. A failure redirects to NoInternetActivity.
     */
    private void getTariffs() {
        if (rates == null) {
            RosTaxi rosTaxi = NexiApplication.getRosTaxi();
            rosTaxi.getTariffs(new RosTaxiTariffsListener() {
                @Override
                public void onTariffsResponse(final ArrayList<RosTaxiTariff> tariffs, final ArrayList<RosTaxiTariff> tariffsFull) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NexiApplication.getActiveProfile().setTariffs(tariffs);
                            NexiApplication.getActiveProfile().setTariffsFull(tariffsFull);
                            rates = tariffs;
                            mTariffsAdapter.refill(tariffs);

                            mTariffsRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs after the delay because it measures the first laid-out
                                    // list child. If there is none yet, it uses a width of 0.
                                    initCurrentTariff();

                                    mTariffsRecyclerView.setVisibility(View.VISIBLE);

                                    loadingFinished.getAndAdd(1);
                                }
                            }, 500);
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode) {
                    // network error occurred
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoInternetActivity();
                        }
                    });
                }
            });
        }
        else {
            // Tariffs are already held, but this still counts toward loadingFinished, so the
            // splash can end on later resumes as well.
            mTariffsRecyclerView.setVisibility(View.VISIBLE);

            loadingFinished.getAndAdd(1);
        }
    }

    /**
     * Selects Comfort as the default tariff for the current order, centers it in the list and
     * titles the toolbar. If the loaded list has no Comfort tariff, it only logs.
     */
    private void initCurrentTariff() {
        Rate rate = getRate(Rate.RateType.Comfort);
        if (rate != null) {
            previousRate = rate;

            NexiApplication.getActiveProfile().getCurrentOrder().setCategory(rate);

            int selectedTariffIndex = mTariffsAdapter.getItemCount() / 2;
            RosTaxiTariff t = mTariffsAdapter.getItem(selectedTariffIndex);
            if (t != null) {
                Rate selectedRate = t.getRate();
                int position = selectedTariffIndex + rate.getRateType().ordinal() - selectedRate.getRateType().ordinal();
                View view = mTariffsRecyclerView.getChildAt(0);
                int itemWidth = 0;
                if (view != null) {
                    itemWidth = view.getMeasuredWidth();
                }
                mTariffsLayoutManager.scrollToPositionWithOffset(position, mTariffsLayoutManager.getWidth() / 2 - itemWidth / 2);
            }

            setupToolbarTitle(rate);
        }
        else {
            LogUtil.Loge("Rate is null.");
        }
    }

    /**
     * Returns the first loaded rate of the given type. It returns null if tariffs are missing or
     * none match.
     */
    private Rate getRate(Rate.RateType rateType) {
        if (rates != null) {
            for (RosTaxiTariff rt: rates) {
                Rate rate = rt.getRate();
                if (rate.getRateType() == rateType) {
                    return rate;
                }
            }
        }

        return null;
    }

    /**
     * Null and empty lists both count as not loaded.
     */
    private boolean isTariffsLoaded() {
        if (rates != null && rates.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Dialog 13 is the failed address lookup. Its button 0 opens address search, and any other
     * button just closes it.
     */
    @Override
    public void onChoose(int dlgId, int btnId) {
        switch (dlgId) {
            case 13:
                switch (btnId) {
                    case 0:
                        onChangeAddress(null);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onChooseWithCommand(int dlgId, int btnId, Intent intent) {

    }

    /**
     * Loading state: map and ripple hidden, spinner shown, address controls removed. It is the
     * mirror of showUI.
     */
    private void hideUI() {
        mWebView.setVisibility(View.INVISIBLE);
        mRippleBackground.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        mRippleBackground.stopRippleAnimation();

        mAddressTextView.setVisibility(View.INVISIBLE);
        mChangeAddressTextView.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
    }

    /**
     * Shows the map and controls and starts the ripple. The address label itself becomes visible
     * only when onAddressChanged runs.
     */
    private void showUI() {
        mWebView.setVisibility(View.VISIBLE);
        mRippleBackground.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mRippleBackground.startRippleAnimation();

        mChangeAddressTextView.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
    }

    public void setPinWithLogo() {
        setPin(R.drawable.new_checkin_logo);
    }

    public void setPinWithoutLogo() {
        setPin(R.drawable.new_checkin_whitout_logo);
    }

    /**
     * The id is stored even when the view does not exist yet. Setting the image is posted, so it
     * happens on the UI thread after pending layout work.
     */
    private void setPin(@DrawableRes final int id) {
        mPinResId = id;

        if (mPinImageView != null) {
            mPinImageView.post(new Runnable() {
                @Override
                public void run() {
                    mPinImageView.setImageResource(id);
                }
            });
        }
    }

    @Override
    public void onMapInitialized(final boolean init) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!init) {
                    showNoInternetActivity();
                }
                else {
                    loadingFinished.getAndAdd(1);
                    showUI();

                    findViewById(R.id.map).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public boolean isUserMovedMap() {
        return isUserMovedMap.get();
    }

    /**
     * Calls the page's isMapInitialized function.
     */
    private void checkIfMapInitialized() {
        LogUtil.Log();
        mWebView.loadUrl("javascript:isMapInitialized();");
    }

    /**
     * Builds the map page from the asset text with two edits. The first is the pin offset in dp.
     * For example, with density 2, ripple top 400 px, pin bottom 200 px and WebView height 1000
     * px, y = 300 and yOffset = |250 - 300| = 50. The second replaces the default coordinate text
     * with the last network fix, when one is available. A replace that finds no match leaves the
     * text unchanged.
     */
    public void initMap() {
        float density = getResources().getDisplayMetrics().density;
        float y = (mRippleBackground.getTop() + mPinImageView.getBottom()) / density;
        float yOffset = Math.abs((mWebView.getHeight() / density) / 2 - y);

        String text = IOUtil.readAsset(getAssets(), "map.html");
        // Locale.ENGLISH keeps a decimal point instead of a comma, so the script stays valid.
        text = text.replace("var yOffset = 0;", String.format(Locale.ENGLISH, "var yOffset = %f;", yOffset));

        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_ACCESS_COARSE_LOCATION);
                allow = false;
            }
        }

        if (allow) {
            String provider = LocationManager.NETWORK_PROVIDER;
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                LogUtil.Log(String.format(Locale.ENGLISH, "%f, %f", location.getLatitude(), location.getLongitude()));
                text = text.replace("55.752377, 37.619588", String.format(Locale.ENGLISH, "%f, %f", location.getLatitude(), location.getLongitude()));
            }
        }

        // Loaded with a null base URL and UTF-8 encoding.
        mWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
    }

    /**
     * Same offset formula as initMap, but pushed into the loaded page through setOffsetY instead
     * of rewriting the page text.
     */
    protected void updateYOffset() {
        float density = getResources().getDisplayMetrics().density;
        float y = (mRippleBackground.getTop() + mPinImageView.getBottom()) / density;
        float yOffset = Math.abs((mWebView.getHeight() / density) / 2 - y);

        LogUtil.Log("yOffset=" + yOffset);

        String update_offset = String.format(Locale.ENGLISH, "javascript:setOffsetY(%f); ", yOffset);
        mWebView.loadUrl(update_offset);
    }

    /**
     * Moves the camera without moving the marker. %f writes six decimals with a point.
     */
    protected void updateMapPosition(double lat, double lon) {
        String update_position = String.format(Locale.ENGLISH, "javascript:updateMapPosition(%f, %f, false); ", lat, lon);
        mWebView.loadUrl(update_position);
    }

    /**
     * Same call, but the marker moves too when moveMarker is true.
     */
    private void updateMapPosition(double lat, double lon, boolean moveMarker) {
        String update_position = String.format(Locale.ENGLISH, "javascript:updateMapPosition(%f, %f, %s); ", lat, lon, moveMarker ? "true" : "false");
        mWebView.loadUrl(update_position);
    }

    /**
     * The page's answer comes back through pointavailablescheme.
     */
    public void isPointAvailable(double lat, double lon) {
        String available_position = String.format(Locale.ENGLISH, "javascript:isPointAvailable(%f, %f); ", lat, lon);
        mWebView.loadUrl(available_position);
    }

    public void updateUserPosition(double lat, double lon) {
        String update_position = String.format(Locale.ENGLISH, "javascript:updateUserPosition(%f, %f); ", lat, lon);
        mWebView.loadUrl(update_position);
    }

    /**
     * Sends the screen point under the pin tip, converted from px to dp. For example, with density
     * 2, ripple left 100, width 200, top 300 and pin bottom 100, this gives x = 100 and y = 200.
     */
    protected void updateMapToPin() {
        float x = mRippleBackground.getLeft() + mRippleBackground.getWidth() / 2;
        float y = mRippleBackground.getTop() + mPinImageView.getBottom();

        float density = getResources().getDisplayMetrics().density;
        x /= density;
        y /= density;
        LogUtil.Log("x=" + x + ", y=" + y);

        String update_map = String.format(Locale.ENGLISH, "javascript:updateMapToPin(%f, %f); ", x, y);
        mWebView.loadUrl(update_map);
    }

    /**
     * The URI string is placed inside single quotes in the script call.
     */
    private void setUserImage(String uri) {
        Uri path = Uri.parse(uri);
        String set_image = String.format(Locale.ENGLISH, "javascript:setUserImage('%s'); ", path.toString());
        mWebView.loadUrl(set_image);
    }

    private void hideUserPosition() {
        mWebView.loadUrl("javascript:hideUserPosition(); ");
    }

    /**
     * Reads the actual orders off the UI thread, then asks the server for each order's status from
     * the UI thread. A shared counter starts at the order count and drops with each answer. When
     * it reaches zero, processUpdatedOrders runs once. With no orders the loop never runs, so
     * nothing follows.
     */
    private void updateOrders() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = NexiApplication.getDB();
                ArrayList<Order> orders = dbOpenHelper.fetchActualOrders(db);
                final AtomicInteger pendingOrdersCount = new AtomicInteger(orders.size());

                for(final Order order: orders) {
                    LogUtil.Log(order.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RosTaxi rosTaxi = NexiApplication.getRosTaxi();
                            rosTaxi.getOrderStatusById(order.getOrderId(), new RosTaxiOrderStatusListener() {
                                @Override
                                public void onStatusSuccess(final RosTaxiOrderStatusResponse response) {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // it is possible that response == null
                                            if (response != null) {
                                                // Status, comment and sum are each written to the
                                                // database only when they differ from the stored
                                                // order.
                                                updateStatus(order, response.getStatus());
                                                updateComment(order, response.getComment());
                                                updateSum(order, response.getSum());
                                            }

                                            if (pendingOrdersCount.decrementAndGet() == 0) {
                                                processUpdatedOrders();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int statusCode) {
                                    LogUtil.Loge("Order id " + order.getOrderId() + "statusCode: " + statusCode);

                                    if (pendingOrdersCount.decrementAndGet() == 0) {
                                        processUpdatedOrders();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * After the refresh, if the database still returns an actual order with an id, its screen is
     * opened. NEW_TASK with CLEAR_TASK removes this screen from the task.
     */
    private void processUpdatedOrders() {
        SQLiteDatabase db = NexiApplication.getDB();
        Order order = dbOpenHelper.fetchActualOrder(db);
        if (order != null) {
            String orderIdParam = order.getOrderId();
            if (orderIdParam == null) {
                System.err.println("Order" + "id" + "null");
                return;
            }

            Intent i = new Intent(getApplicationContext(), OrderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(ORDER_ID_PARAM, order.getOrderId());
            bundle.putParcelable(ORDER_PARAM, order);
            bundle.putInt(REQUEST_CODE, ACTIVITY_ORDER_CODE);
            i.putExtras(bundle);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Writes only on a change. An update that touches no rows is logged, and the in-memory order
     * keeps the new status.
     */
    private void updateStatus(Order order, RosTaxiOrderStatus orderStatus) {
        if (order.getStatus() != orderStatus) {
            order.setStatus(orderStatus);

            SQLiteDatabase db = NexiApplication.getDB();
            if (dbOpenHelper.updateStatus(db, order.getOrderId(), orderStatus.getValue()) <= 0) {
                LogUtil.Loge("Error adding to db: orders");
            }
        }
    }

    /**
     * An empty or null comment from the server never overwrites the stored one.
     */
    private void updateComment(Order order, String comment) {
        if (!TextUtils.isEmpty(comment)) {
            if (!comment.equals(order.getComment())) {
                order.setComment(comment);

                SQLiteDatabase db = NexiApplication.getDB();
                if (dbOpenHelper.updateComment(db, order.getOrderId(), comment) <= 0) {
                    LogUtil.Loge("Error adding to db: orders");
                }
            }
        }
    }

    /**
     * Exact double comparison, so any change in the sum triggers a write.
     */
    private void updateSum(Order order, double sum) {
        if (order.getSum() != sum) {
            order.setSum(sum);

            SQLiteDatabase db = NexiApplication.getDB();
            if (dbOpenHelper.updateSum(db, order.getOrderId(), sum) <= 0) {
                LogUtil.Loge("Error adding to db: orders");
            }
        }
    }

    /**
     * First run at the time IOUtil.getHourInMillis gives, then every 15 minutes (1000 * 60 * 15 =
     * 900000 ms). RTC alarms do not wake a sleeping device.
     */
    public static void startScheduler(Context context) {
        PendingIntent pi = getIntentForScheduler(context);

        long time = IOUtil.getHourInMillis();
        long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, time, interval, pi);
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT means each call replaces the previously scheduled
     * intent instead of adding another.
     */
    private static PendingIntent getIntentForScheduler(Context context){
        Intent alarmIntent = new Intent(context, OrderStatusService.class);
        alarmIntent.setAction("UPDATE_ORDERS_STATUSES");

        return PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Route building and setRate are no-ops on this screen.
     */
    @Override
    public void buildRoute() {

    }

    @Override
    public void setRate(Rate rate) {

    }

    /**
     * The first tap on a tariff only remembers it. A second tap on the same type opens the
     * carousel, passing the type's ordinal. The carousel's choice comes back under
     * ACTIVITY_CAROUSEL_CODE.
     */
    @Override
    public void onRateTap(Rate rate) {
        if (previousRate != null && rate.getRateType() == previousRate.getRateType()) {
            Intent intent = new Intent(getApplicationContext(), CarouselActivity.class);
            intent.putExtra("tariff", rate.getRateType().ordinal());
            startActivityForResult(intent, ACTIVITY_CAROUSEL_CODE);
        }
        else {
            previousRate = rate;
        }
    }
}
