/*
 * Shows a screen for when the device has no network, and returns the user to MainActivity when it
 * can. The screen keeps a hidden map page running in a WebView. Location listeners are added in
 * onResume and removed in onPause; they feed onLocationChanged, which stores currentLocation and
 * sends the coordinates into the page as javascript: URLs. The page replies by navigating to
 * custom-scheme URLs, which the WebViewClient intercepts; the pointavailablescheme reply sets the
 * shared isPointAvailable flag. onResume, the "update_network_state" receiver and the
 * WebViewClient each check that a connection is up and the flag is set before opening
 * MainActivity, and onMapInitialized either reloads the page or opens MainActivity directly.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.listeners.CurrentLocationListener;
import ru.evnotor.nexi.nexitaxi.listeners.MapListener;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.utils.PhoneNumberUtil;
import ru.evnotor.nexi.nexitaxi.utils.WebAppInterface;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

/**
 * Activity, показывается когда нет интернет подключения
 */
public class NoInternetActivity extends AppCompatActivity implements LocationListener, MapListener {
    /**
     * Key of the boolean extra set to true on the Intent built in showMainActivity, marking that
     * MainActivity was started from this screen.
     */
    public final static String FROM_NO_INTERNET_ACTIVITY = "NoInternetActivity";
    /**
     * Request codes for the coarse and fine location permission dialogs; they differ so a
     * permission result can be matched to the request that caused it.
     */
    private final static int PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private final static int PERMISSION_ACCESS_FINE_LOCATION = 12;
    private TextView mAttentionTextView; //!< Text View "Attention!"
    private TextView mMessageTextView; //!< Text View "Check your internet connection or place an order at the call center"
    private TextView mPhoneTextView; //!< Text View phone number
    private CurrentLocationListener mCoarseLocationListener; // Слушатель координаты по сетевой триангуляции
    private CurrentLocationListener mFineLocationListener; // Слушатель координаты по GPS
    protected WebView mWebView; //!< WebView для карты
    protected WebAppInterface mWebAppInterface;
    protected Location currentLocation; //!< Текущая координата
    private LocalBroadcastManager mLocalBroadcastManager;  //!< Локальный менеджер рассылок для подписки
    /**
     * Last availability answer from the map page; it stays false until a pointavailablescheme URL
     * reports true, and the network checks open MainActivity only while it is true.
     */
    protected AtomicBoolean isPointAvailable;

    /**
     * The page talks back by navigating to custom-scheme URLs; this client catches those
     * navigations so they act as messages instead of page loads.
     */
    protected WebViewClient mWebViewClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true tells the WebView not to load the URL, so every matched prefix below
            // is swallowed; only unmatched URLs reach the default handling.
            boolean processed = true;
            LogUtil.Log(url);
            // The page reports it is ready; the map is re-centred on the last stored fix, and
            // nothing is sent if no fix has arrived yet.
            if(url.startsWith("mapinitscheme://"))
            {
                if(currentLocation != null)
                    updateMapPosition(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            else if(url.startsWith("mousemovescheme://")) {
                // Загрузку URL блокируем
            }
            else if(url.startsWith("addressscheme://")) {
                // Загрузку URL блокируем
            }
            else if(url.startsWith("mouseenterscheme://")) {
                // Загрузку URL блокируем
            }
            else if(url.startsWith("mouseleavescheme://")) {
                // Загрузку URL блокируем
            }
            else if(url.startsWith("routescheme://")) {
                // Загрузку URL блокируем
            }
            else if(url.startsWith("http://")) {
                // Загрузку URL блокируем
            }
            else if(url.startsWith("intent://")) {
                // Загрузку URL блокируем
            }
            else if(url.startsWith("pointavailablescheme://")) {
                String key = "availablePoint";
                int keyIndex = url.indexOf(key);
                if(keyIndex != -1) {
                    String point = url.substring(keyIndex + key.length() + 1);
                    boolean available = Boolean.parseBoolean(point);
                    isPointAvailable.set(available);

                    // The answer may come after the network state changed, so connectivity is
                    // checked again before leaving the screen.
                    boolean isInternetConnectionAvailable = isInternetConnectionAvailable(getApplicationContext());
                    if(isInternetConnectionAvailable && isPointAvailable.get()) {
                        showMainActivity();
                    }
                }
            }
            else {
                // The default WebViewClient returns false here, which lets the WebView load other
                // URLs itself.
                processed = super.shouldOverrideUrlLoading(view, url);
            }
            return processed;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Legacy error callback used before API 23; the error is only logged and the page is
            // not reloaded.
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtil.Loge(description);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
        {
            // API 23+ variant of the error callback; as with the older one, the failure is only
            // logged.
            LogUtil.Loge(error.toString());
            super.onReceivedError(view, request, error);
        }
    };

    /**
     * Создание NoInternetActivity. Инициализация карты, слушателей локаций
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        // Attention...
        mAttentionTextView = findViewById(R.id.attention);
        setupAttention();

        // Message
        mMessageTextView = findViewById(R.id.message);
        setupMessage();

        // Phone
        mPhoneTextView = findViewById(R.id.phone);
        setupPhone();

        // Two separate listener objects are used so the network-based and the GPS registrations
        // can be removed independently; both deliver fixes to onLocationChanged.
        mCoarseLocationListener = new CurrentLocationListener();
        mCoarseLocationListener.setOnLocationListener(this);

        mFineLocationListener = new CurrentLocationListener();
        mFineLocationListener.setOnLocationListener(this);

        mWebView = findViewById(R.id.webView);
        // The map is never shown on this screen; the page is loaded only to answer position and
        // availability queries.
        mWebView.setVisibility(View.INVISIBLE);
        // JavaScript is needed both by the map page and by the javascript: URLs that
        // updateMapPosition, isPointAvailable and updateUserPosition load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebAppInterface = new WebAppInterface(getApplicationContext());
        // Registering this activity makes the page's initialisation report arrive in
        // onMapInitialized through the "Nexi" interface.
        mWebAppInterface.setOnInitListener(this);
        mWebView.addJavascriptInterface(mWebAppInterface, "Nexi");
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadUrl("file:///android_asset/map.html");

        // The flag starts false, so the network checks in onResume and the receiver cannot leave
        // the screen before the page has answered.
        isPointAvailable = new AtomicBoolean(false);
    }

    /**
     * Обрабатываем остановку activity
     */
    @Override
    protected void onPause() {
        // Listeners and the receiver are released here and added again in onResume, so no location
        // or network updates reach a paused screen.
        super.onPause();
        stopFineLocationEngine();
        stopCoarseLocationEngine();

        // Unregistration is paired with the registration at the end of onResume.
        mLocalBroadcastManager.unregisterReceiver(mNetworkUpdateBroadcastReceiver);
    }

    /**
     * Возобновляем показ activity, если есть подключение к сети
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Запускаем слушателей локации
        addCoarseLocationEngine();
        // Listeners start before the connectivity check so fixes keep coming in even if this
        // resume does not leave the screen.
        addFineLocationEngine();
        boolean isInternetConnectionAvailable = isInternetConnectionAvailable(this);
        // Covers the case where the connection returned while the screen was paused, when no
        // broadcast could be received.
        if(isInternetConnectionAvailable && isPointAvailable.get()) {
            // Если соединились с сетью и точка в доступной зоне - вернуться в MainActivity
            showMainActivity();
        }

        // The receiver handles later changes; this check and the receiver together cover both the
        // state on resume and changes after it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_network_state");
        mLocalBroadcastManager.registerReceiver(mNetworkUpdateBroadcastReceiver, intentFilter);
    }

    /**
     * Нажатие "back" на экране игнорируется
     */
    @Override
    public void onBackPressed() {
    }
    /**
     * BroadcastReceiver для проверки наличия сети и состояния точки для перехода в MainActivity
     */
    private BroadcastReceiver mNetworkUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as no connection.
            boolean isInternetConnectionAvailable = intent.getBooleanExtra("network_state", false);
            if(isInternetConnectionAvailable && isPointAvailable.get()) {
                // Если соединились с сетью и точка в доступной зоне - вернуться в MainActivity
                showMainActivity();
            }
        }
    };

    /**
     * Проверка состояния подключения
     * @return Состояние подключения к сети
     */
    private boolean isInternetConnectionAvailable(Context applicationContext) {
        // Any failure while querying the connectivity service is logged and reported as no
        // connection, which keeps the user on this screen.
        boolean result = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // A network that exists but is still connecting or has dropped counts as unavailable.
            if(activeNetwork != null && activeNetwork.isConnected()) {
                result = true;
            }
        }
        catch (Exception e) {
            LogUtil.Loge(e);
        }
        return result;
    }

    /**
     * Установка заголовка "Attention"
     */
    private void setupAttention() {
        // The whole title gets the condensed regular font from assets and black colour;
        // setupMessage and setupPhone follow the same pattern with other fonts and colours.
        Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
        String title = getString(R.string.attention);
        Spannable robotoSpan = new SpannableString(title);
        robotoSpan.setSpan(new CustomTypefaceSpan("RobotoCondensed", typeFace), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        robotoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAttentionTextView.setText(robotoSpan);
    }

    /**
     * Установка сообщения при отсутствии сети
     */
    private void setupMessage() {
        Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Light.ttf");
        String title = getString(R.string.check_internet_or_place_order_at_call_center);
        Spannable robotoSpan = new SpannableString(title);
        robotoSpan.setSpan(new CustomTypefaceSpan("RobotoCondensed", typeFace), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        robotoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mMessageTextView.setText(robotoSpan);
    }

    /**
     * Установка телефона в нижней части экрана
     */
    private void setupPhone() {
        Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
        String title = getString(R.string.nexi_phone);
        Spannable robotoSpan = new SpannableString(title);
        robotoSpan.setSpan(new CustomTypefaceSpan("Roboto", typeFace), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        robotoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPhoneTextView.setText(robotoSpan);
    }

    /**
     * По клику вызываем Nexi
     * @param view - нажатый элемент
     */
    public void onCallNexi(View view) {
        // Handler for the phone text, the only way off this screen besides the automatic return,
        // because Back is ignored.
        PhoneNumberUtil.callToNexi(this);
    }

    /**
     * Слушатель координат по сетевой триангуляции
     */
    private void addCoarseLocationEngine() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        // Coarse accuracy steers the provider choice toward network positioning; altitude and cost
        // settings apply equally to the fine variant below.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        // Passing false lets getBestProvider pick a provider even if it is currently disabled.
        String bestProvider = locationManager.getBestProvider(criteria, false);
        LogUtil.Log(bestProvider);

        // On Android 6.0+ location access is a runtime permission; without it the permission is
        // requested and registration is skipped for this call, so it only happens on a later
        // onResume after the grant.
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check the SDK version and whether the permission is already granted or not.
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Request Permission
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_ACCESS_COARSE_LOCATION);
                allow = false;
            }
        }

        if(allow) {
            // A minimum distance of 0 means updates come on the time interval alone, whether the
            // device moves or not.
            locationManager.
                    requestLocationUpdates(bestProvider, CurrentLocationListener.GPS_UPDATE_DURATION, 0, mCoarseLocationListener);
        }
    }

    /**
     * Слушатель координат по GPS
     */
    private void addFineLocationEngine() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Fine accuracy steers the provider choice toward GPS; otherwise the same criteria and
        // permission flow as the coarse variant are used.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        String bestProvider = locationManager.getBestProvider(criteria, false);
        LogUtil.Log(bestProvider);

        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check the SDK version and whether the permission is already granted or not.
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Request Permission
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_ACCESS_FINE_LOCATION);
                allow = false;
            }
        }

        if(allow) {
            // Registered with the separate fine listener so stopCoarseLocationEngine can drop
            // network updates while GPS keeps running.
            locationManager.
                    requestLocationUpdates(bestProvider, CurrentLocationListener.GPS_UPDATE_DURATION, 0, mFineLocationListener);
        }
    }
    /**
     * Отключаем слушателя координат по сетевой триангуляции
     */
    protected void stopCoarseLocationEngine() {
        // On Android 6.0+ removal is attempted only while the permission is granted; below 6.0 the
        // permission is granted at install time, so removal runs unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager)
                        getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(mCoarseLocationListener);
            }
        }
        else {
            LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mCoarseLocationListener);
        }
    }

    /**
     * Отключаем слушателя координат по GPS
     */
    protected void stopFineLocationEngine() {
        // Same guarded removal as stopCoarseLocationEngine, applied to the GPS listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager)
                        getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(mFineLocationListener);
            }
        }
        else {
            LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mFineLocationListener);
        }
    }

    /**
     * Отключаем проверку координат через сетевое определение, если разрешено определение по GPS
     * и мы уже получили первую координату через сетевое определение
     * @param location - текущая координата
     * @return состояние отключения
     */
    private boolean checkIfNetworkProviderNoLongerNeeded(Location location) {
        // True only when the new fix came from the network provider, a fix was already stored and
        // GPS is enabled; e.g. a second network fix with GPS on gives true, while the very first
        // fix gives false because currentLocation is still null.
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        return (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(location.getProvider()))
                && (currentLocation != null) &&
                (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Изменение локации, передаем пользователю на карте и на центр карты
     * @param location - ткущая координата
     */
    @Override
    public void onLocationChanged(Location location) {
        // The check runs before currentLocation is overwritten below, so it sees whether an
        // earlier fix existed.
        if(checkIfNetworkProviderNoLongerNeeded(location)) {
            // Отключение слушателя сетевого определения местоположения
            stopCoarseLocationEngine();
        }

        // Координаты по умолчанию
        double latitude = ActiveProfile.MOSCOW_CENTER_LATITUDE;
        double longitude = ActiveProfile.MOSCOW_CENTER_LONGITUDE;

        if(location!=null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        // A fresh Location carrying only latitude and longitude is stored, so later uses such as
        // the mapinitscheme handler see just those two values.
        currentLocation = new Location("currentLocation");
        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);

        // The availability query goes first; its answer comes back asynchronously as a
        // pointavailablescheme URL and may then open MainActivity.
        isPointAvailable(latitude, longitude);
        updateUserPosition(latitude, longitude);
        updateMapPosition(latitude, longitude);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onMapInitialized(final boolean init) {
        // Interface callbacks may arrive off the main thread, and the WebView and startActivity
        // calls below are made on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed initialisation reloads the page, which can report again later; a
                // successful one opens MainActivity without checking connectivity or the flag.
                if(!init) {
                    initMap();
                }
                else {
                    showMainActivity();
                }
            }
        });
    }

    /**
     * Переинициализация карты
     */
    public void initMap() {
        // Reloading the asset restarts the page, which then sends mapinitscheme and calls the init
        // interface again.
        mWebView.loadUrl("file:///android_asset/map.html");
    }

    /**
     * Центрирование карты на позиции
     * @param lat - широта
     * @param lon - долгота
     */
    protected void updateMapPosition(double lat, double lon) {
        // Locale.ENGLISH keeps a dot as the decimal separator, e.g. 55.75 becomes "55.750000"
        // rather than "55,750000", which would break the JavaScript argument list; the third
        // argument is always false here.
        String mapCoordinates = String.format(Locale.ENGLISH, "javascript:updateMapPosition(%f, %f, %b); ", lat, lon, false);
        mWebView.loadUrl(mapCoordinates);
    }

    /**
     * Проверка, находится ли позиция в доступной зоне
     * @param lat - широта
     * @param lon - долгота
     */
    public void isPointAvailable(double lat, double lon) {
        // Only asks the page; the result arrives later as a pointavailablescheme URL handled in
        // shouldOverrideUrlLoading.
        String mapCoordinates = String.format(Locale.ENGLISH, "javascript:isPointAvailable(%f, %f); ", lat, lon);
        mWebView.loadUrl(mapCoordinates);
    }

    /**
     * Обновление позиции пользователя без центрирования
     * @param lat - широта
     * @param lon - долгота
     */
    public void updateUserPosition(double lat, double lon) {
        // Moves the user marker without re-centring; onLocationChanged follows it with
        // updateMapPosition to re-centre.
        String mapCoordinates = String.format(Locale.ENGLISH, "javascript:updateUserPosition(%f, %f); ", lat, lon);
        mWebView.loadUrl(mapCoordinates);
    }

    /**
     * Показать главную активность
     */
    private void showMainActivity()
    {
        Intent act = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is set because the Intent is started with the application context; with
        // CLEAR_TASK the existing task, this screen included, is cleared, so Back in MainActivity
        // cannot return here.
        act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Очищаем текущий task перед запуском
        act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each path that leaves this screen goes through this method, so MainActivity always
        // receives the extra.
        act.putExtra(FROM_NO_INTERNET_ACTIVITY, true);
        startActivity(act);
    }
}
