/*
 * Runs the screen for one live taxi order: it shows the order's map, driver and car details, and
 * moves to other screens when the order ends. The map is a page loaded from assets into a WebView.
 * The activity drives the page by loading "javascript:" URLs, and the page reports back through
 * custom URL schemes caught by the WebViewClient, and through the bridge object registered as
 * "Nexi", which calls onMapInitialized. While resumed, a Handler polls the RosTaxi client for the
 * order status every 10 seconds. updateOrderStatus saves each change into mOrder and the SQLite
 * database, then calls updateWithStatus to switch panels, draw routes or start the bill, cancel or
 * main screen. mOrder must be set in onCreate, from the intent or saved state, before any map or
 * status callback runs, because almost every method reads it.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxi;
import com.allavia.rostaxiclient.RosTaxiDriver;
import com.allavia.rostaxiclient.RosTaxiOrderStatus;
import com.allavia.rostaxiclient.RosTaxiOrderStatusResponse;
import com.allavia.rostaxiclient.listeners.RosTaxiCancelOrderListener;
import com.allavia.rostaxiclient.listeners.RosTaxiDriverListener;
import com.allavia.rostaxiclient.listeners.RosTaxiDriverLocationListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderStatusListener;
import com.skyfishjy.library.RippleBackground;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragmentAction;
import ru.evnotor.nexi.nexitaxi.listeners.CurrentLocationListener;
import ru.evnotor.nexi.nexitaxi.listeners.MapListener;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.preferences.Provider;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.IOUtil;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.utils.WebAppInterface;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.evnotor.nexi.nexitaxi.views.RoundImage;

public class OrderActivity extends BaseActivity implements AlertDialogFragmentAction, MapListener, LocationListener {
	/**
	 * Format string for the driver photo address; updateDriverProfile fills the single %s with the
	 * driver id.
	 */
	private static final String DRIVER_PHOTO_LINK = "https://photo.api.rostaxi.org/thumb/large/%s_4.jpg";
	
	/**
	 * Scale for the small coloured label word above the address; 0.6 makes a 20sp label render at
	 * 12sp.
	 */
	public static final float TINT_TEXT_PROPORTION = 0.6f;
	/**
	 * Text scale for the driver search message when isSmallScreen reports a width of 320 pixels or
	 * less.
	 */
	public static final float SMALL_SCREEN_TEXT_PROPORTION = 0.8f;
	
	private static final int PERMISSION_ACCESS_CALL_PHONE = 10;
	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult matches them to retry
	 * the matching location engine.
	 */
	private static final int PERMISSION_ACCESS_COARSE_LOCATION = 11;
	private static final int PERMISSION_ACCESS_FINE_LOCATION = 12;
	
	/**
	 * Poll interval in milliseconds (10 seconds), used on resume, after each poll and after a
	 * failed cancel.
	 */
	private static final long UPDATE_ORDER_STATUS_DURATION = 10000;
	
	protected WebView mWebView;
	/**
	 * Returning true from shouldOverrideUrlLoading keeps the WebView from navigating. Only the
	 * last branch hands a URL to the default handling.
	 */
	protected WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			LogUtil.Log(url);
			// The page sends this scheme once the map is ready. Map clicks are disabled first,
			// then the view is placed for the current status. While no driver exists, the map
			// centres on the pickup point with the marker hidden. Once a driver exists, the marker
			// shows the driver's last saved location.
			if (url.startsWith("mapinitscheme://")) {
				preventMapClick();
				switch (mOrder.getStatus()) {
					case DKRosTaxiOrderStatusCreated:
						hideUserPosition();
						updateMapPosition(mOrder.getFrom().getLocation().getLatitude(), mOrder.getFrom().getLocation().getLongitude());
						break;
					case DKRosTaxiOrderStatusSearchingDriver:
						hideUserPosition();
						updateMapPosition(mOrder.getFrom().getLocation().getLatitude(), mOrder.getFrom().getLocation().getLongitude());
						break;
					case DKRosTaxiOrderStatusDriverDrivingToClient:{
						// The "user position" marker is reused for the driver. The location comes
						// from what updateRoute or updateDriverLocation last saved, so it may be
						// older than the current one, and it is null before the first fetch.
						Location driverLocation = Provider.restoreDriverLocation(getApplicationContext());
						if (driverLocation != null) {
							updateUserPosition(driverLocation.getLatitude(), driverLocation.getLongitude());
							showUserPosition();
						}
						// The map centres on pickup whether or not a saved driver location exists,
						// so the client sees where the car is heading.
						updateMapPosition(mOrder.getFrom().getLocation().getLatitude(), mOrder.getFrom().getLocation().getLongitude());
						break;
					}
					case DKRosTaxiOrderStatusDriverArrivedToClient:{
						Location driverLocation = Provider.restoreDriverLocation(getApplicationContext());
						if (driverLocation != null) {
							updateUserPosition(driverLocation.getLatitude(), driverLocation.getLongitude());
							showUserPosition();
							// For these statuses the map follows the driver. With no saved
							// location, neither the marker nor the map moves.
							updateMapPosition(driverLocation.getLatitude(), driverLocation.getLongitude());
						}
						break;
					}
					case DKRosTaxiOrderStatusOperatorCallingClient:
					case DKRosTaxiOrderStatusDriverCarriesClient:{
						Location driverLocation = Provider.restoreDriverLocation(getApplicationContext());
						if (driverLocation != null) {
							updateUserPosition(driverLocation.getLatitude(), driverLocation.getLongitude());
							showUserPosition();
							updateMapPosition(driverLocation.getLatitude(), driverLocation.getLongitude());
						}
						break;
					}
					default:
						hideUserPosition();
						break;
				}
			}
			else if (url.startsWith("mousemovescheme://")) {
				// The page reports whether it panned the map itself. Example: for a URL ending
				// "panto=true", pantoIndex points at "panto", the substring starts after the five letters
				// plus one separator and gives "true", so isUserMovedMap becomes false. Any other
				// value, such as "false", marks the map as moved by the user.
				int pantoIndex = url.indexOf("panto");
				if (pantoIndex != -1) {
					String panto = url.substring(pantoIndex + 1 + "panto".length());
					isUserMovedMap.set(!Boolean.parseBoolean(panto));
				}
			}
			else if (url.startsWith("addressscheme://") || url.startsWith("mouseenterscheme://") || url.startsWith("mouseleavescheme://")) {
				// ignored
			}
			else if (url.startsWith("routescheme://")) {
				// Carries route distance and time, parsed in onRouteParamScheme.
				onRouteParamScheme(url);
			}
			else if (url.startsWith("http://") || url.startsWith("intent://")) {
				// such links are not loaded in the map view
			}
			else {
				// The default WebViewClient returns false here, so the WebView loads any other URL
				// itself.
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}

		// Pre-API 23 error callback; only the description is logged.
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtil.Loge(description);
		}

		// API 23+ variant of the error callback, with the same log-only handling.
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			LogUtil.Loge(error.toString());
			super.onReceivedError(view, request, error);
		}
	};

	/**
	 * Registered with LocationManager and forwards fixes to this activity's onLocationChanged, as
	 * set up in onCreate.
	 */
	private CurrentLocationListener mLocationListener;
	/**
	 * Last device location. It stays null until the first fix arrives, and findMe skips moving the
	 * map while it is null.
	 */
	protected Location currentLocation;
	
	/**
	 * JavaScript bridge exposed to the map page as "Nexi". This activity is its init listener, so
	 * the page's readiness report reaches onMapInitialized.
	 */
	protected WebAppInterface mWebAppInterface;
	
	/**
	 * Drawable currently chosen for the centre pin; setPin keeps it in step with what
	 * mPinImageView shows.
	 */
	protected int mPinResId = R.drawable.new_checkin_logo;
	
	protected ImageView mPinImageView;
	private TextView mAddressTextView;
	private TextView mClassTextView;
	private TextView mModelTextView;
	private ImageView mCarImageView;
	private TextView mDriverSearchView;
		
	private RelativeLayout mDriverView;
	private TextView mDriverNameTextView;
	private TextView mCarTextView;
	private TextView mCarNumberTextView;
	private TextView mCarRegionTextView;
	private ImageView mDriverImageView;
	protected TextView mTimeToDriveTextView;

	protected ProgressBar mProgressBar;
	
	private RippleBackground mRippleBackground;
	
	private ImageView mCancelOrderButton;
	private ProgressBar mCancelProgressBar;
	
	/**
	 * True once the user has dragged the map. The mousemovescheme handler sets it, and findMe
	 * clears it.
	 */
	protected AtomicBoolean isUserMovedMap;
	
	/**
	 * Created on the main thread during activity construction, so the polling runnable and its UI
	 * work run on the UI thread.
	 */
	private Handler mUpdateOrderStatusHandler = new Handler();
	/**
	 * Self-rescheduling poll. Removing pending copies before posting again keeps at most one copy
	 * queued, even when onResume or a failed cancel has also posted it.
	 */
	private Runnable mUpdateOrderStatusRunnable = new Runnable() {

		@Override
		public void run() {
			mUpdateOrderStatusHandler.removeCallbacks(mUpdateOrderStatusRunnable);
			// Reads mOrder, so the order must still be set when the poll fires.
			updateOrderStatus(mOrder.getOrderId());
			mUpdateOrderStatusHandler.postDelayed(mUpdateOrderStatusRunnable, UPDATE_ORDER_STATUS_DURATION);
		}
	};
	
	/**
	 * The order on screen. updateStatus, updateDriver, updateComment, updateSum and updateNotified
	 * change it, each also writing the change to the database.
	 */
	private Order mOrder;

	/**
	 * True while a cancel request is in flight. updateWithStatus reads it so a poll does not bring
	 * the cancel button back mid-request.
	 */
	private AtomicBoolean isCancelingOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		
		// Created before any engine registers it; onResume registers it and onPause removes it.
		mLocationListener = new CurrentLocationListener();
		mLocationListener.setOnLocationListener(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The navigation icon is replaced, and onOptionsItemSelected sends android.R.id.home to
		// onProfile rather than back.
		toolbar.setNavigationIcon(R.drawable.menu);
		
		mAddressTextView = findViewById(R.id.addressTextView);
		mClassTextView = findViewById(R.id.classTextView);
		mModelTextView = findViewById(R.id.modelTextView);
		mCarImageView = findViewById(R.id.carImageView);
		mDriverSearchView = findViewById(R.id.driverSearchTextView);
		setupDriverSearchTextView();
		// The search message shows first; updateWithStatus swaps it for the driver panel once a
		// driver is assigned.
		mDriverSearchView.setVisibility(View.VISIBLE);
		
		mDriverView = findViewById(R.id.driverRelativeLayout);
		// The driver panel stays hidden until updateDriverProfile has an image or placeholder to
		// show.
		mDriverView.setVisibility(View.GONE);
		mDriverNameTextView = findViewById(R.id.driverNameTextView);
		mCarTextView = findViewById(R.id.carTextView);
		mCarNumberTextView = findViewById(R.id.carNumberTextView);
		mCarRegionTextView = findViewById(R.id.carRegionTextView);
		mDriverImageView = findViewById(R.id.driverImageView);
		// Tapping the driver photo asks for the driver's current location and centres the map on
		// it.
		mDriverImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateDriverLocation(mOrder.getDriver());
			}
		});
		
		mCancelOrderButton = findViewById(R.id.cancelOrderImageView);
		// Hidden until updateWithStatus decides the current status allows cancelling.
		mCancelOrderButton.setVisibility(View.INVISIBLE);
		// Cancelling needs a confirmation first. Dialog 10 carries the order id, and
		// onChooseWithCommand calls cancelOrder when the confirming button comes back.
		mCancelOrderButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("order_id", mOrder.getOrderId());
				showDialogById(10, i);
			}
		});
		
		// Both spinners are tinted with the accent colour through an SRC_IN filter on their
		// indeterminate drawables.
		int progressColor = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
		mCancelProgressBar = findViewById(R.id.cancelProgressBar);
		mCancelProgressBar.setVisibility(View.INVISIBLE);		
		Drawable cancelDrawable = mCancelProgressBar.getIndeterminateDrawable();
	    cancelDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
		
		mProgressBar = findViewById(R.id.progressBar);

		Drawable progressDrawable = mProgressBar.getIndeterminateDrawable();
	    progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
		
		mWebView = findViewById(R.id.webView);
		// The WebView stays invisible until onMapInitialized reports success and calls showUI.
		mWebView.setVisibility(View.INVISIBLE);
		// JavaScript must be on for both the "Nexi" bridge and the "javascript:" command URLs used
		// by the map methods.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebAppInterface = new WebAppInterface(getApplicationContext());
		mWebAppInterface.setOnInitListener(this);
		mWebView.addJavascriptInterface(mWebAppInterface, "Nexi");
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.loadUrl("file:///android_asset/map.html");

		isUserMovedMap = new AtomicBoolean(false);
		
		// The pin's screen position is known only after layout. A global layout listener therefore
		// recomputes the map's vertical offset after every layout pass.
		ViewTreeObserver viewTreeObserver = findViewById(R.id.root).getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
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
		
		isCancelingOrder = new AtomicBoolean(false);
		
		// On a fresh start the order comes from the intent's "orderparam"; on recreation it comes
		// from the bundle written in onSaveInstanceState. If a fresh start has no extras, mOrder
		// stays null.
		Bundle b = getIntent().getExtras();
		if(savedInstanceState == null) {
			if(b != null) {
				for (String key : b.keySet()) {
					System.err.println("bundle: " + key);
				}
				mOrder = b.getParcelable("orderparam");
				// setOrder also fills the category line and car picture.
				setOrder(mOrder);
			}
		}
		else {
			mOrder = savedInstanceState.getParcelable("orderparam");
			setOrder(mOrder);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the spinner shows and the map stays hidden until the page
		// reports readiness.
		hideUI();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("orderidparam", mOrder.getOrderId());
		// Stores the order so the savedInstanceState branch of onCreate can restore it after
		// recreation.
		outState.putParcelable("orderparam", mOrder);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GAUtil.trackGAScreen(this, "Экран заказа");
		LogUtil.Log();
		// Resets the centre pin to the drawable without the logo each time the screen returns.
		setPinWithoutLogo();
		// Both engines are started. Each one either registers the listener or asks for its
		// permission, and the permission result path retries it.
		addCoarseLocationEngine();
		addFineLocationEngine();
		// The first poll runs 10 seconds after resuming; later polls reschedule themselves.
		mUpdateOrderStatusHandler.postDelayed(mUpdateOrderStatusRunnable, UPDATE_ORDER_STATUS_DURATION);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates and polling stop while paused, so no callbacks touch views of a screen
		// that is not shown.
		stopLocationEngine();
		mUpdateOrderStatusHandler.removeCallbacks(mUpdateOrderStatusRunnable);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The location action recentres on the device; the toolbar's navigation icon opens the
			// profile or the login flow.
			case R.id.action_location:
				findMe();
				break;
			case android.R.id.home:
				onProfile();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
	
	/**
	 * Asks the page whether the map is ready; the answer comes back through the bridge to
	 * onMapInitialized. It then clears the moved flag and centres on the last device fix, if one
	 * exists.
	 */
	public void findMe() {
		checkIfMapInitialized();
		isUserMovedMap.set(false);
		if (currentLocation != null)
			updateMapPosition(currentLocation.getLatitude(), currentLocation.getLongitude());
	}
	
	/**
	 * A client who is not logged in is sent to AuthorizeActivity with request code 108 and the
	 * profile's current order; a logged-in client goes to ProfileActivity.
	 */
	private void onProfile() {
		//если клиент не авторизован, то показываем диалоговое окно входа или регистрации
		if(!NexiApplication.getActiveProfile().isAuthorized(getApplicationContext())) {
			Intent i = new Intent(getApplicationContext(), AuthorizeActivity.class);
			i.putExtra("orderparam", NexiApplication.getActiveProfile().getCurrentOrder());
			i.putExtra("request_code", MainActivity.ACTIVITY_AUTHORIZE_CODE);
			startActivityForResult(i, MainActivity.ACTIVITY_AUTHORIZE_CODE);
		}
		else {
			Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
			startActivity(i);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
	    }
	}
	
	/**
	 * Picks the best coarse provider, enabled or not, and asks for updates at most every 1000 ms
	 * with no minimum distance. On API 23+ without the permission, it only requests the permission
	 * and returns; the grant later calls it again through onRequestPermissionsResult.
	 */
	private void addCoarseLocationEngine() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

		String provider = locationManager.getBestProvider(criteria, false);
		LogUtil.Log(provider);
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        ActivityCompat.requestPermissions(this,	new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_ACCESS_COARSE_LOCATION);
	        result = false;
	    }
		
		if (result)
			locationManager.requestLocationUpdates(provider, CurrentLocationListener.GPS_UPDATE_DURATION, 0, mLocationListener);
	}
	
	/**
	 * Same as the coarse engine but with fine accuracy and its own permission and request code.
	 * Both engines feed the same listener and so the same currentLocation.
	 */
	private void addFineLocationEngine() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

		String provider = locationManager.getBestProvider(criteria, false);
		LogUtil.Log(provider);
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        ActivityCompat.requestPermissions(this,	new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
	        result = false;
	    }
		
		if (result)
			locationManager.requestLocationUpdates(provider, CurrentLocationListener.GPS_UPDATE_DURATION, 0, mLocationListener);
	}


	/**
	 * Only the coarse permission is checked before the listener is removed from LocationManager.
	 */
	protected void stopLocationEngine() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationManager.removeUpdates(mLocationListener);
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A null fix falls back to a fixed coordinate pair, so currentLocation is never left null
		// once this callback has run.
		double lat = (location != null) ? location.getLatitude() : ActiveProfile.MOSCOW_CENTER_LATITUDE;
		double lon = (location != null) ? location.getLongitude(): ActiveProfile.MOSCOW_CENTER_LONGITUDE;
		// A new Location holding only latitude and longitude; all other fields of the incoming fix
		// are dropped.
		currentLocation = new Location("currentLocation");
		currentLocation.setLatitude(lat);
		currentLocation.setLongitude(lon);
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
	
	
	/**
	 * Splits the plate into number and region by its format. Two leading non-digits mean the taxi
	 * format: 5 characters of number, the rest region, at least 7 in all. A non-digit followed by
	 * a digit means the private format: 6 characters of number, the rest region, at least 8 in
	 * all. Example: "A123BC77" gives "A123BC" and "77"; "AB12377" gives "AB123" and "77". Any
	 * other input leaves both parts empty, which clears both views.
	 */
	private void setCarNumber(String number) {
		if (!TextUtils.isEmpty(number)) {
			//если номер без пробелов то придется проанализировать по какой схеме он сделан (таксистов или частник)
			String num = "";
			String reg = "";
			String firstOne = number.substring(0, 1);
			String secondOne = number.substring(1, 2);
			boolean isTaxiNumber = false;
			boolean isPrivateNumber = false;
			if (!TextUtils.isDigitsOnly(firstOne) && !TextUtils.isDigitsOnly(secondOne))
				isTaxiNumber = true;
			if (isTaxiNumber == false) {
				if (!TextUtils.isDigitsOnly(firstOne))
					isPrivateNumber = true;
			}
			
			if (isTaxiNumber && number.length() >= 7) {
				num = number.substring(0, 5);
				reg = number.substring(5);
			}
			else if (isPrivateNumber && number.length() >= 8) {
				num = number.substring(0, 6);
				reg = number.substring(6);
			}
			
			// The plate font is loaded from assets on every call.
			Typeface RoadNumbers = Typeface.createFromAsset(getAssets(),  "fonts/RoadNumbers20.ttf");
			Spannable spannable = new SpannableString(num);
			for (int i = 0; i < num.length(); i++) {
				spannable.setSpan(new CustomTypefaceSpan("RoadNumbers", RoadNumbers), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(Color.BLACK), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Letters in the number part are drawn at 70% size and digits at full size, to
				// match the look of a printed plate.
				if (!TextUtils.isDigitsOnly(String.valueOf(num.charAt(i))))
					spannable.setSpan(new RelativeSizeSpan(0.7f), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mCarNumberTextView.setText(spannable);
			spannable = new SpannableString(reg);
			spannable.setSpan(new CustomTypefaceSpan("RoadNumbers", RoadNumbers), 0, reg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, reg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mCarRegionTextView.setText(spannable);
		}
	}
	
	/**
	 * Builds "car color", with the car name in regular type and the colour in light italic. Null
	 * parts become empty strings so the span offsets stay valid. Example: "Ford" and "white" give
	 * spans 0–4 and 5–10, with index 4 as the separating space.
	 */
	private void setCarModel(String car, String color) {
		if (car == null)
			car = "";
		if (color == null)
			color = "";
		Typeface RobotoCondensedRegular = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Regular.ttf");
		Typeface RobotoCondensedLightItalic = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-LightItalic.ttf");
		Spannable spannable = new SpannableString(((car != null) ? car : "") + " " + ((color != null) ? color : ""));
		spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), 0, car.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, car.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLightItalic), car.length() + 1, car.length() + 1 + color.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(Color.BLACK), car.length() + 1, car.length() + 1 + color.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mCarTextView.setText(spannable);
	}
	
	/**
	 * The driver name is drawn in the accent colour; updateDriverProfile calls this only for a
	 * non-null name.
	 */
	private void setDriverName(String name) {
		Typeface RobotoCondensedLight = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Light.ttf");
		Spannable spannable = new SpannableString(name);
		spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mDriverNameTextView.setText(spannable);
	}
	
	/**
	 * Sets the search message once in onCreate, scaled by SMALL_SCREEN_TEXT_PROPORTION on narrow
	 * screens.
	 */
	private void setupDriverSearchTextView() {
		Typeface RobotoCondensedLight = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Light.ttf");
		String search = getString(R.string.SEARCH_FOR_DRIVER);
		Spannable spannable = new SpannableString(search);
		spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (isSmallScreen())
			spannable.setSpan(new RelativeSizeSpan(SMALL_SCREEN_TEXT_PROPORTION), 0, search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mDriverSearchView.setText(spannable);
	}
	
	/**
	 * The label above the address depends on status: FROM by default, DIVER_WAITS_YOU once the
	 * driver has arrived, and TO during the ride or an operator call. The label includes its
	 * trailing newline, so its spans end where the address starts.
	 */
	private void setAddressText(String address, RosTaxiOrderStatus status) {
		Typeface RobotoCondensedLight = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Light.ttf");
		Typeface RobotoSlabRegular = Typeface.createFromAsset(getAssets(),  "fonts/RobotoSlab-Regular.ttf");
		
		String firstWord = getString(R.string.FROM) + "\n";
		if (status == RosTaxiOrderStatus.DKRosTaxiOrderStatusDriverArrivedToClient)
			firstWord = getString(R.string.DIVER_WAITS_YOU) + "\n";
		else if (status == RosTaxiOrderStatus.DKRosTaxiOrderStatusDriverCarriesClient || status == RosTaxiOrderStatus.DKRosTaxiOrderStatusOperatorCallingClient)
			firstWord = getString(R.string.TO) + "\n";
		
		Spannable spannable = new SpannableString(firstWord + address);
		
		spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new RelativeSizeSpan(TINT_TEXT_PROPORTION), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), firstWord.length(), firstWord.length() + address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(Color.BLACK), firstWord.length(), firstWord.length() + address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mAddressTextView.setText(spannable);
	}

	/**
	 * Used during the ride when the order has no destination address; it shows the in-transit
	 * label alone.
	 */
	private void setDriverCarriesClientText() {
		Typeface RobotoSlabRegular = Typeface.createFromAsset(getAssets(),  "fonts/RobotoSlab-Regular.ttf");
		String firstWord = getString(R.string.IN_TRANSIT);
		Spannable spannable = new SpannableString(firstWord);
		spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new RelativeSizeSpan(TINT_TEXT_PROPORTION), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mAddressTextView.setText(spannable);
	}

	
	/**
	 * Shows minutes over a unit line. Example: time 7 gives "7\n" plus the lowercase unit word,
	 * and the 0.7 size span starts at index 2, right after the newline.
	 */
	private void setTimeToDriver(int time) {
		Typeface RobotoCondensedRegular = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Regular.ttf");
		String firstWord = String.valueOf(time);
		String secondWord = getString(R.string.MIN_ONLY);
		Spannable spannable = new SpannableString(firstWord + "\n" + secondWord.toLowerCase());
		spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new RelativeSizeSpan(0.7f), firstWord.length() + 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTimeToDriveTextView.setText(spannable);
	}
	
	/**
	 * No dialog without a command intent is handled here.
	 */
	@Override
	public void onChoose(int dlgId, int btnId) {
		switch (dlgId) {
		}
	}

	@Override
	public void onChooseWithCommand(int dlgId, int btnId, Intent intent) {
		switch (dlgId) {
		case 10:
			if (btnId == 0 && intent != null) {
				String orderId = intent.getStringExtra("order_id");
				if (!TextUtils.isEmpty(orderId))
					cancelOrder(orderId);
			}
			break;
		case 9:
			if (btnId == 0 && intent != null) {
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loading state: map and ripple hidden, spinner shown, ripple animation stopped.
	 */
	private void hideUI() {
		mWebView.setVisibility(View.INVISIBLE);
		mRippleBackground.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mRippleBackground.stopRippleAnimation();
	}
	
	/**
	 * Ready state: the reverse of hideUI, and it also restarts the ripple animation.
	 */
	private void showUI() {
		mWebView.setVisibility(View.VISIBLE);
		mRippleBackground.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mRippleBackground.startRippleAnimation();
	}
	
	public void setPinWithLogo() {
		setPin(R.drawable.new_checkin_logo);
	}
	
	public void setPinWithoutLogo() {
		setPin(R.drawable.new_checkin_whitout_logo);
	}
	
	/**
	 * Records the chosen drawable, then posts the image change to the view's queue so it is
	 * applied on the UI thread.
	 */
	private void setPin(final int id) {
		mPinResId = id;
		if (mPinImageView != null)
			mPinImageView.post(new Runnable() {
				@Override
				public void run() {
					mPinImageView.setImageResource(id);
				}
			});
	}
	
	protected void onRouteParamScheme(String url) {
		int distanceIndex = url.indexOf("distance");
		if (distanceIndex != -1) {
			int timeIndex = url.indexOf("time");
			if (timeIndex != -1) {
				String sDist = url.substring(distanceIndex + 1 + "distance".length(), timeIndex - 1);
				int distance = 0;
				if (!TextUtils.isEmpty(sDist))
					distance = Integer.valueOf(sDist);
				
				String sTime = url.substring(timeIndex + 1 + "time".length());
				int time = 0;
				if (!TextUtils.isEmpty(sTime))
					time = Integer.valueOf(sTime);
				
				final int timed = time;
				// Posted to the view so the text change runs on the UI thread.
				mTimeToDriveTextView.post(new Runnable() {
					@Override
					public void run() {
						setTimeToDriver(timed);
						mTimeToDriveTextView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}
	
	@Override
	public void onMapInitialized(final boolean init) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!init) {
					hideUI();
					initMap();
				}
				else {
					showUI();
					updateWithStatus(mOrder.getStatus(), mOrder.getDriver(), mOrder.getSum());
					findViewById(R.id.map).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public boolean isUserMovedMap() {
		return isUserMovedMap.get();
	}
	
	private void checkIfMapInitialized() {
		LogUtil.Log();
		// Answered asynchronously through the bridge, which calls onMapInitialized.
		mWebView.loadUrl("javascript:isMapInitialized();");
	}
	
	/**
	 * Rewrites the page before loading it so the map starts with the pin offset built in. The
	 * offset is the distance in dp between the WebView's vertical centre and the pin tip. Example:
	 * at density 2, ripple top 200 px, pin bottom 160 px and WebView height 1000 px, y = 180 dp,
	 * the centre is 250 dp and the offset is 70. If the page lacks the exact text "var yOffset =
	 * 0;", the replace changes nothing.
	 */
	public void initMap() {
		float density = getResources().getDisplayMetrics().density;
		float y = (mRippleBackground.getTop() + mPinImageView.getBottom()) / density;
		float yOffset = Math.abs((mWebView.getHeight() / density / 2) - y);
		String mapHtml = IOUtil.readAsset(getAssets(), "map.html");
		mapHtml = mapHtml.replace("var yOffset = 0;", String.format(Locale.ENGLISH, "var yOffset = %f;", yOffset));
		mWebView.loadDataWithBaseURL(null, mapHtml, "text/html", "utf-8", null);
	}
	
	/**
	 * Same offset arithmetic as initMap, but pushed into the running page through setOffsetY after
	 * each layout pass.
	 */
	protected void updateYOffset() {
		float density = getResources().getDisplayMetrics().density;
		float y = (mRippleBackground.getTop() + mPinImageView.getBottom()) / density;
		float yOffset = Math.abs((mWebView.getHeight() / density / 2) - y);
		String mapCommand = String.format(Locale.ENGLISH, "javascript:setOffsetY(%f); ", yOffset);
		mWebView.loadUrl(mapCommand);
	}
	
	protected void updateMapPosition(double lat, double lon) {
		// Locale.ENGLISH keeps a dot as the decimal mark. Under a comma-decimal locale, 55.75
		// would print as "55,750000" and split into extra JavaScript arguments.
		String mapCoordinates = String.format(Locale.ENGLISH, "javascript:updateMapPosition(%f, %f, false); ", lat, lon);
		mWebView.loadUrl(mapCoordinates);
	}

	/**
	 * Same command with an explicit third argument passed to the page's updateMapPosition.
	 */
	private void updateMapPosition(double lat, double lon, boolean skipMoves) {
		String mapCoordinates = String.format(Locale.ENGLISH, "javascript:updateMapPosition(%f, %f, %s); ", lat, lon, (skipMoves) ? "true" : "false");
		mWebView.loadUrl(mapCoordinates);
	}
	
	public void updateUserPosition(double lat, double lon) {
		String mapCoordinates = String.format(Locale.ENGLISH, "javascript:updateUserPosition(%f, %f); ", lat, lon);
		mWebView.loadUrl(mapCoordinates);
	}
	
	private void preventMapClick() {
		mWebView.loadUrl("javascript:preventMapClick();");
	}
	
	/**
	 * Sends the pin tip's position to the page in dp: the ripple's horizontal centre, and its top
	 * plus the pin's bottom.
	 */
	protected void updateMapToPin() {
		float x = mRippleBackground.getLeft() + (mRippleBackground.getWidth() / 2);
		float y = mRippleBackground.getTop() + mPinImageView.getBottom();
		float density = getResources().getDisplayMetrics().density;
		x /= density;
		y /= density;
		LogUtil.Log("x=" + x + ", y=" + y);
		
		String mapCommand = String.format(Locale.ENGLISH, "javascript:updateMapToPin(%f, %f); ", x, y);
		mWebView.loadUrl(mapCommand);
	}
	
	@SuppressWarnings("unused")
	private void setUserImage(String uri) {
		Uri path = Uri.parse(uri);
		// The URI is placed inside single quotes in the JavaScript call.
		String mapCommand = String.format(Locale.ENGLISH, "javascript:setUserImage('%s'); ", path.toString());
		mWebView.loadUrl(mapCommand);
	}
	
	private void showUserPosition() {
		String mapCommand = "javascript:showUserPosition(); ";
		mWebView.loadUrl(mapCommand);
	}
	
	private void hideUserPosition() {
		String mapCommand = "javascript:hideUserPosition(); ";
		mWebView.loadUrl(mapCommand);
	}
	
	/**
	 * Asks the page to draw a route between two points; the four numbers are formatted like
	 * updateMapPosition's.
	 */
	protected void buildRoute(double lat, double lon, double lat_to, double lon_to) {
		String mapCoordinates = String.format(Locale.ENGLISH, "javascript:buildRoute(%f, %f, %f, %f); ", lat, lon, lat_to, lon_to);
		mWebView.loadUrl(mapCoordinates);
	}
	
	public void removeRoute() {
		String mapCoordinates = "javascript:removeRoute();";
		mWebView.loadUrl(mapCoordinates);
	}
	
	public Order getOrder() {
		return mOrder;
	}
	
	/**
	 * setOrder needs a non-null order, since it reads the status at once and then fills the
	 * category line.
	 */
	int testStatus = 0;
	public void setOrder(Order order) {
		mOrder = order;
		testStatus = mOrder.getStatus().getValue();
		setCategory();
	}
	
	/**
	 * Shows the class label with the category name in lower case, then picks the model caption and
	 * car picture from the rate type. A type without a case keeps the layout's defaults.
	 */
	public void setCategory() {
		Typeface RobotoCondensedLight = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Light.ttf");
		Typeface RobotoCondensedRegular = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Regular.ttf");
		String firstWord = getString(R.string.classLabel);
		String secondWord = mOrder.getCategory().getName();
		Spannable spannable = new SpannableString(firstWord + " " + secondWord.toLowerCase());
		
		spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), firstWord.length(), firstWord.length() + secondWord.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		mClassTextView.setText(spannable);
		Typeface RobotoSlabBold = Typeface.createFromAsset(getAssets(),  "fonts/RobotoSlab-Bold.ttf");
		mModelTextView.setTypeface(RobotoSlabBold);
		Rate.RateType type = mOrder.getCategory().getRateType();
		
		System.err.print("ORDER ACTIVITY ТИП 1" + type);
		
		switch (type) {
		case Econom:
			mModelTextView.setText(getString(R.string.solaris));
			mCarImageView.setImageResource(R.drawable.hyundai_solaris);
			break;
		case Comfort:
			mModelTextView.setText(getString(R.string.focus));
			mCarImageView.setImageResource(R.drawable.ford_focus);
			break;
		case Minivan:
			mModelTextView.setText(getString(R.string.galaxy));
			mCarImageView.setImageResource(R.drawable.ford_galaxy);
			break;
		case Business:
			mModelTextView.setText(getString(R.string.equus));
			mCarImageView.setImageResource(R.drawable.hyundai_equus);
			break;
		default:
			break;

		}
	}

	/**
	 * Cancelling takes two steps. Polling stops and the button turns into a spinner, so no poll
	 * can redraw the button. The order status is fetched first, and only a non-null response leads
	 * to the cancel call. Success records the Canceled status and opens CancelOrderActivity in a
	 * cleared task. A failed cancel restarts polling, restores the button and shows dialog 11. A
	 * failed status fetch, or one with no response, restores things the same way but shows no
	 * dialog.
	 */
	private void cancelOrder(final String orderId) {
		if (!TextUtils.isEmpty(orderId)) {
			mUpdateOrderStatusHandler.removeCallbacks(mUpdateOrderStatusRunnable);
			isCancelingOrder.set(true);
			mCancelProgressBar.setVisibility(View.VISIBLE);
			mCancelOrderButton.setVisibility(View.INVISIBLE);
			RosTaxi rosTaxi = NexiApplication.getRosTaxi();
			rosTaxi.getOrderStatusById(orderId, new RosTaxiOrderStatusListener() {
				
				@Override
				public void onStatusSuccess(final RosTaxiOrderStatusResponse response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (response != null) {
								RosTaxi rosTaxi = NexiApplication.getRosTaxi();
								rosTaxi.cancelOrderById(orderId, new RosTaxiCancelOrderListener() {
									
									@Override
									public void onStatusSuccess() {
										// Records the success event before switching to the UI
										// thread.
										GAUtil.trackGAEvent(OrderActivity.this, "Отменен заказ", "Успех");								
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												updateStatus(RosTaxiOrderStatus.DKRosTaxiOrderStatusCanceled);
												mCancelOrderButton.setVisibility(View.INVISIBLE);
												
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
										GAUtil.trackGAEvent(OrderActivity.this, "Отменен заказ", "Неудача");								
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mUpdateOrderStatusHandler.postDelayed(mUpdateOrderStatusRunnable, UPDATE_ORDER_STATUS_DURATION);
												isCancelingOrder.set(false);
												mCancelProgressBar.setVisibility(View.INVISIBLE);
												mCancelOrderButton.setVisibility(View.VISIBLE);

												showDialogById(11);
											}
										});
									}
								});
							} else {
								mUpdateOrderStatusHandler.postDelayed(mUpdateOrderStatusRunnable, UPDATE_ORDER_STATUS_DURATION);
								isCancelingOrder.set(false);
								mCancelProgressBar.setVisibility(View.INVISIBLE);
								mCancelOrderButton.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode) {
					LogUtil.Loge("statusCode: " + statusCode);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mUpdateOrderStatusHandler.postDelayed(mUpdateOrderStatusRunnable, UPDATE_ORDER_STATUS_DURATION);
							isCancelingOrder.set(false);
							mCancelProgressBar.setVisibility(View.INVISIBLE);
							mCancelOrderButton.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		}
	}

	/**
	 * Applies one status to the screen. Cancelling is offered while searching, while the driver
	 * drives and once the driver has arrived. Canceled, Finished and DriverNotFoundByTimeout leave
	 * this screen: they open the main screen, the bill, or a dialog that leads to the main screen.
	 */
	private void updateWithStatus(RosTaxiOrderStatus status, String driver, double sum) {
		switch (status) {
		case DKRosTaxiOrderStatusCreated:
			mCancelOrderButton.setVisibility(View.INVISIBLE);
			setAddressText(mOrder.getFrom().getAddress(), status);
			hideUserPosition();
			break;
		case DKRosTaxiOrderStatusSearchingDriver:
			// The button stays hidden while a cancel request is running, even though this status
			// allows cancelling.
			mCancelOrderButton.setVisibility((!isCancelingOrder.get())? View.VISIBLE : View.INVISIBLE);
			setAddressText(mOrder.getFrom().getAddress(), status);
			mDriverSearchView.setVisibility(View.VISIBLE);
			mDriverView.setVisibility(View.GONE);
			hideUserPosition();
			break;
		case DKRosTaxiOrderStatusDriverDrivingToClient:
			mCancelOrderButton.setVisibility((!isCancelingOrder.get())? View.VISIBLE : View.INVISIBLE);
			mDriverSearchView.setVisibility(View.GONE);
			setAddressText(mOrder.getFrom().getAddress(), status);
			updateDriver(driver);
			updateDriverProfile(driver);
			// While the driver is on the way, a route from driver to pickup is drawn and the map
			// is not recentred.
			updateDriverLocation(driver, true, false);
			break;
		case DKRosTaxiOrderStatusDriverArrivedToClient:
			mCancelOrderButton.setVisibility((!isCancelingOrder.get())? View.VISIBLE : View.INVISIBLE);
			mDriverSearchView.setVisibility(View.GONE);
			setAddressText(mOrder.getFrom().getAddress(), status);
			updateDriver(driver);
			updateDriverProfile(driver);
			// Once the driver has arrived, the map centres on the driver and the route is removed;
			// the ripple and time-to-drive are no longer needed.
			updateDriverLocation(driver, false, true);
			mRippleBackground.setVisibility(View.GONE);
			mRippleBackground.stopRippleAnimation();
			mTimeToDriveTextView.setVisibility(View.GONE);
			break;
		case DKRosTaxiOrderStatusOperatorCallingClient:
		case DKRosTaxiOrderStatusDriverCarriesClient:
			mCancelOrderButton.setVisibility(View.INVISIBLE);
			mDriverSearchView.setVisibility(View.GONE);
			// Shows the destination address when one exists; otherwise only the in-transit label.
			if (!TextUtils.isEmpty(mOrder.getTo().getAddress()))
				setAddressText(mOrder.getTo().getAddress(), status);
			else
				setDriverCarriesClientText();
			updateDriver(driver);
			updateDriverProfile(driver);
			// Draws the route from the driver's current location to the destination.
			updateRoute(driver, mOrder.getTo().getLocation());
			mRippleBackground.setVisibility(View.GONE);
			mRippleBackground.stopRippleAnimation();
			mTimeToDriveTextView.setVisibility(View.GONE);
			break;
		case DKRosTaxiOrderStatusCanceled:{
			mCancelOrderButton.setVisibility(View.INVISIBLE);
			// The main screen starts in a cleared task, so this activity and its back stack are
			// closed.
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			break;
		}
		case DKRosTaxiOrderStatusFinished:{
			mCancelOrderButton.setVisibility(View.INVISIBLE);
			// The order is marked notified before the bill opens, and the bill screen receives the
			// whole order.
			updateNotified(true);
			
			Intent i = new Intent(getApplicationContext(), BillActivity.class);
			i.putExtra("orderparam", mOrder);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.putExtra("order_id", mOrder.getOrderId());
			startActivity(i);
			break;
		}
		case DKRosTaxiOrderStatusDriverNotFoundByTimeout:{
			mCancelOrderButton.setVisibility(View.INVISIBLE);
			mDriverSearchView.setVisibility(View.GONE);
			mDriverView.setVisibility(View.GONE);
			updateNotified(true);
			hideUserPosition();
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Dialog 9 carries the MainActivity intent; onChooseWithCommand starts it when
			// confirmed. Polling stops here because no later status is expected.
			showDialogById(9, i);
			mUpdateOrderStatusHandler.removeCallbacks(mUpdateOrderStatusRunnable);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Response fields are written in a fixed order: status, comment and sum reach mOrder and the
	 * database before updateWithStatus reads them. A failure is only logged, and the next
	 * scheduled poll tries again.
	 */
	private void updateOrderStatus(String orderId) {
		RosTaxi rosTaxi = NexiApplication.getRosTaxi();
		rosTaxi.getOrderStatusById(orderId, new RosTaxiOrderStatusListener() {
			
			@Override
			public void onStatusSuccess(final RosTaxiOrderStatusResponse response) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (response != null) {
							updateStatus(response.getStatus());
							updateComment(response.getComment());
							updateSum(response.getSum());
							updateWithStatus(response.getStatus(), response.getDriverId(), response.getSum());
						}
					}
				});
			}
			@Override
			public void onFailure(int statusCode) {
				LogUtil.Loge("updateOrderStatus, statusCode: " + statusCode);
			}
		});
	}
	
	/**
	 * Fetches the driver's location, moves the marker and map there, and draws a route to the
	 * destination. A destination with a zero latitude or longitude counts as unset and removes the
	 * route. The location is saved so mapinitscheme can restore the marker later.
	 */
	private void updateRoute(String driver, final Location to) {
		if (!TextUtils.isEmpty(driver)) {
			RosTaxi rosTaxi = NexiApplication.getRosTaxi();
			rosTaxi.getDriverLocationByDriverId(driver, new RosTaxiDriverLocationListener() {
				
				@Override
				public void onDriverLocationSuccess(final Location location) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mRippleBackground.setVisibility(View.INVISIBLE);
							mRippleBackground.stopRippleAnimation();
							
							updateUserPosition(location.getLatitude(), location.getLongitude());
							showUserPosition();
							updateMapPosition(location.getLatitude(), location.getLongitude());
							
							if (to != null && to.getLatitude() != 0 && to.getLongitude() != 0) {
								buildRoute(location.getLatitude(), location.getLongitude(), to.getLatitude(), to.getLongitude());
							}
							else
								removeRoute();
							
							Provider.saveDriverLocation(getApplicationContext(), location);
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode) {
					LogUtil.Loge("updateRoute, statusCode: " + statusCode);
				}
			});
		}
	}
	
	/**
	 * buildRoute draws a route from the driver to the pickup point, otherwise any route is
	 * removed. updateMap decides whether the map recentres on the driver. The location is saved
	 * for later map restores.
	 */
	private void updateDriverLocation(String driver, final boolean buildRoute, final boolean updateMap) {
		if (!TextUtils.isEmpty(driver)) {
			RosTaxi rosTaxi = NexiApplication.getRosTaxi();
			rosTaxi.getDriverLocationByDriverId(driver, new RosTaxiDriverLocationListener() {
				
				@Override
				public void onDriverLocationSuccess(final Location location) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (updateMap)
								updateMapPosition(location.getLatitude(), location.getLongitude());

							updateUserPosition(location.getLatitude(), location.getLongitude());
							showUserPosition();
							
							if (buildRoute)
								buildRoute(location.getLatitude(), location.getLongitude(), mOrder.getFrom().getLocation().getLatitude(), mOrder.getFrom().getLocation().getLongitude());
							else
								removeRoute();
							
							Provider.saveDriverLocation(getApplicationContext(), location);
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode) {
					LogUtil.Loge("updateDriverLocation(3), statusCode: " + statusCode);
				}
			});
		}
	}
	
	/**
	 * Used by the driver photo tap: it always recentres on the driver without touching the route.
	 */
	private void updateDriverLocation(String driver) {
		if (!TextUtils.isEmpty(driver)) {
			RosTaxi rosTaxi = NexiApplication.getRosTaxi();
			rosTaxi.getDriverLocationByDriverId(driver, new RosTaxiDriverLocationListener() {
				
				@Override
				public void onDriverLocationSuccess(final Location location) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateMapPosition(location.getLatitude(), location.getLongitude());
							updateUserPosition(location.getLatitude(), location.getLongitude());
							showUserPosition();
							Provider.saveDriverLocation(getApplicationContext(), location);
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode) {
					LogUtil.Loge("updateDriverLocation(1), statusCode: " + statusCode);
				}
			});
		}
	}

	/**
	 * Fetches the driver profile and fills the panel on the UI thread. The requested id is written
	 * into the returned driver, so the photo address uses the same id. A photo is downloaded on a
	 * new thread only when the driver has photos and the screen is not small. Otherwise a
	 * placeholder is used: the full driver icon with background, or just a dot on small screens.
	 * The panel becomes visible only after its image is set.
	 */
	private void updateDriverProfile(final String driver) {
		final String driverId = driver;
		if (!TextUtils.isEmpty(driver)) {
			RosTaxi rosTaxi = NexiApplication.getRosTaxi();
			rosTaxi.getDriverByIdentifier(driver, new RosTaxiDriverListener() {
				
				@Override
				public void onDriverSuccess(final RosTaxiDriver driver) {
					mDriverView.post(new Runnable() {
						@Override
						public void run() {
							if (driver != null) {
								// driverId is a separate final copy because the callback parameter
								// named driver hides the outer argument.
								driver.setId(driverId);
								String name = driver.getName();
								if (name != null) {
									setDriverName(name);
								}
								setCarModel(driver.getCar(), driver.getColor());
								setCarNumber(driver.getCarnumber());
								
								if (driver.hasPhotos() && !isSmallScreen()) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											InputStream is;
											try {
												URL url = new URL(String.format(DRIVER_PHOTO_LINK, driver.getId()));
											    is = url.openConnection().getInputStream();
											    Bitmap original = BitmapFactory.decodeStream(is);
											    is.close();
											    if (original == null) {
											        throw new IOException("Driver photo is not an image: " + url);
											    }
											    int dimension;
											    // Crops the photo to a centred square of its shorter
											    // side before rounding. Example: 400×300 becomes
											    // 300×300.
											    if (original.getWidth() >= original.getHeight()){
											        dimension = original.getHeight();
											    }
											    else{
											        dimension = original.getWidth();
											    }

											    Bitmap square = ThumbnailUtils.extractThumbnail(original, dimension, dimension);
											    final RoundImage roundImage = new RoundImage(square);
											    mDriverImageView.post(new Runnable() {
													@Override
													public void run() {
														mDriverImageView.setImageDrawable(roundImage);
														mDriverView.setVisibility(View.VISIBLE);
													}
												});
											} catch (final IOException e) {
												// Any read failure, or a photo that does not decode,
												// falls back to the default driver icon and still
												// shows the panel.
												e.printStackTrace();
												LogUtil.Loge(e);
												mDriverImageView.post(new Runnable() {
													@Override
													public void run() {
														mDriverImageView.setImageResource(R.drawable.driver);
														mDriverView.setVisibility(View.VISIBLE);
													}
												});
											}
										}
									}).start();
								}
								else {
									mDriverImageView.post(new Runnable() {
										@Override
										public void run() {
											if (!isSmallScreen()) {
												mDriverImageView.setImageResource(R.drawable.driver);
												mDriverImageView.setBackgroundResource(R.drawable.bg_driver);
											}
											else {
												mDriverImageView.setImageResource(R.drawable.dot);
												mDriverImageView.setBackground(null);
											}
											mDriverView.setVisibility(View.VISIBLE);
										}
									});
								}
							}
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode) {
					LogUtil.Loge("updateDriverProfile, statusCode: " + statusCode);
					mDriverView.post(new Runnable() {
						@Override
						public void run() {
							// If the profile cannot be fetched, the panel is hidden.
							mDriverView.setVisibility(View.GONE);
						}
					});
				}
			});
		}
	}

	/**
	 * Writes only when the driver id differs from the stored one. A null id is ignored, and a
	 * database update touching no rows logs the error and shows a toast.
	 */
	private void updateDriver(String driver) {
		if (driver != null && !driver.equals(mOrder.getDriver())) {
			mOrder.setDriver(driver);
			
			//сохраняем изменения в БД
			SQLiteDatabase db = NexiApplication.getDB();
			if (dbOpenHelper.updateDriver(db, mOrder.getOrderId(), driver) <= 0) {
				LogUtil.Loge("Error adding to db: orders");
				Toast.makeText(getApplicationContext(), R.string.DB_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Writes on every call, without comparing to the stored flag. mOrder is updated even when the
	 * database update touches no rows.
	 */
	private void updateNotified(boolean notified) {
		SQLiteDatabase db = NexiApplication.getDB();
		if (dbOpenHelper.updateNotified(db, mOrder.getOrderId(), notified? 1 : 0) <= 0) {
			LogUtil.Loge("Error adding to db: orders");
		}
		mOrder.setNotified(notified);
	}
	
	/**
	 * Statuses are compared as enum constants. The numeric value from getValue is what the
	 * database stores, and a failed write shows a toast.
	 */
	private void updateStatus(RosTaxiOrderStatus status) {
		if (mOrder.getStatus() != status) {
			mOrder.setStatus(status);
			
			//сохраняем изменения в БД
			SQLiteDatabase db = NexiApplication.getDB();
			if (dbOpenHelper.updateStatus(db, mOrder.getOrderId(), status.getValue()) <= 0) {
				LogUtil.Loge("Error adding to db: orders");
				Toast.makeText(getApplicationContext(), R.string.DB_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Empty comments are skipped, so a cleared comment from the server never erases the stored
	 * one.
	 */
	private void updateComment(String comment) {
		if (!TextUtils.isEmpty(comment) && !comment.equals(mOrder.getComment())) {
			mOrder.setComment(comment);
			
			//сохраняем изменения в БД
			SQLiteDatabase db = NexiApplication.getDB();
			if (dbOpenHelper.updateComment(db, mOrder.getOrderId(), comment) <= 0) {
				LogUtil.Loge("Error adding to db: orders");
			}
		}
	}
	
	/**
	 * Compares doubles exactly, so any difference in the server's sum causes a database write.
	 */
	private void updateSum(double sum) {
		if (mOrder.getSum() != sum) {
			mOrder.setSum(sum);
			
			//сохраняем изменения в БД
			SQLiteDatabase db = NexiApplication.getDB();
			if (dbOpenHelper.updateSum(db, mOrder.getOrderId(), sum) <= 0) {
				LogUtil.Loge("Error adding to db: orders");
			}
		}
	}
	
	/**
	 * Narrow screens are those whose default display is at most 320 pixels wide. Example: a
	 * 320×480 device counts as small; a 720-pixel-wide one does not.
	 */
	private Boolean isSmallScreen() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.widthPixels <= 320;
	}
}
