/*
 * Lets the user choose an address for a new favorite by combining an embedded web map, a geocoder
 * and the local database. The WebView loads a bundled map page, which reports back through custom
 * URL schemes caught in mWebViewClient and through a JavaScript interface whose init callback
 * unlocks the address field. Typed text goes to the page's searchForAddress script. Its results
 * return as a searchscheme URL and fill the suggestion list, together with predefined places from
 * the active profile. Picking a suggestion geocodes the text around a fixed Moscow origin, and
 * only once that Place arrives can Done save the favorite, set the activity result with the
 * request code and finish.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.activities.EnterFavoriteActivity;
import ru.evnotor.nexi.nexitaxi.adapters.AddressSearchAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.listeners.MapListener;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.utils.WebAppInterface;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMaps;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMapsAddress;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMapsListener;

/**
 * One instance serves as the adapter's item-click listener, the YandexMaps geocoding listener and
 * the WebAppInterface map-init listener, so all three kinds of callback change the same fields.
 */
public class EnterFavoriteFragment extends Fragment implements SelectableAdapter.OnItemClickListener, YandexMapsListener, MapListener {

	public static final String FRAGMENT_TAG = "EnterFavoriteFragment";
	public static final String ADDRESS = "address";
	public static final String ADDRESSES = "addresses";
	/**
	 * Copied from the hosting activity in onActivityCreated and sent back in the result intent
	 * under "request_code".
	 */
	private int requestCode;
	private RecyclerView mRecyclerView;
	private EditText mAddressEditText;
	private ProgressBar mProgressBar;
	private RecyclerView.OnScrollListener mRecyclerViewScrollListener;
	private TextView mTitleTextView;
	private ImageView mTitleImageView;
	private TextView mCancelTextView;
	private TextView mDoneTextView;
	private EditText mNameEditText;
	private WebView mWebView;
	private Order.OrderParam orderParam;
	private WebAppInterface mWebAppInterface;
	/**
	 * Geocoded result for the current address text. It is null until a geocode succeeds, it is
	 * reset on every edit, and saving is refused while it is null.
	 */
	private Place place;
	private AddressSearchAdapter<YandexMapsAddress> mAdapter;

	public EnterFavoriteFragment() {
		// Required empty public constructor
	}

	/**
	 * Returning true stops the WebView from navigating, so the custom schemes act as messages from
	 * the map page rather than as pages to load.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.Log(url);
			boolean handled = true;
			// The map page signals that it is ready, and the map is centred on a fixed city.
			if (url.startsWith("mapinitscheme://")) {
				positionMapToCity("Россия, Москва");
			} else if (url.startsWith("searchscheme://")) {
				onSearchScheme(url);
			} else if (url.startsWith("mousemovescheme://") ||
					url.startsWith("mouseenterscheme://")
					|| url.startsWith("mouseleavescheme://")
					|| url.startsWith("http://")
					|| url.startsWith("intent://")) {
				// swallowed: these URLs are not loaded
			} else {
				// Any other URL gets the default WebViewClient handling.
				handled = super.shouldOverrideUrlLoading(view, url);
			}

			return handled;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtil.Loge(description);
		}

		// The API 23 overload; both overloads only log the error and defer to the superclass.
		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			LogUtil.Loge(error.toString());
			super.onReceivedError(view, request, error);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_enter_favorite, container, false);
		setHasOptionsMenu(false);

		// Created before the RecyclerView is set up; the fragment is its click listener, so
		// onListItemClick receives positions into this adapter.
		mAdapter = new AddressSearchAdapter<>(this);


		mCancelTextView = view.findViewById(R.id.cancelTextView);
		mCancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					activity.setResult(Activity.RESULT_CANCELED);
					activity.onBackPressed();
				}
			}
		});
		mDoneTextView = view.findViewById(R.id.doneTextView);
		mDoneTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEnterNewFavorite();
			}
		});
		mTitleImageView = view.findViewById(R.id.titleImageView);
		mTitleTextView = view.findViewById(R.id.titleTextView);
		// The typeface is loaded from assets each time the view is created, and both spans cover
		// the whole title, from 0 to its length.
		final Typeface RobotoCondensedRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		String title = getString(R.string.favorites);
		Spannable titleSpannable = new SpannableString(title);
		titleSpannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorAccent)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTitleTextView.setText(titleSpannable);

		mAddressEditText = view.findViewById(R.id.addressEditText);
		mAddressEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Done is enabled only while the address has text. An empty field is centred so
				// its hint sits in the middle.
				if (s.length() > 0) {
					mAddressEditText.setGravity(Gravity.TOP | Gravity.LEFT);
					mDoneTextView.setEnabled(true);
				} else {
					mAddressEditText.setGravity(Gravity.CENTER);
					mDoneTextView.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				String string = s.toString();
				// Edited text no longer names the geocoded place; a picked suggestion geocodes anew.
				place = null;
				// Every edit, including the setText in onListItemClick, sends the text to the map
				// page's search. Suggestions arrive later as a searchscheme URL handled in
				// onSearchScheme.
				searchForAddress(string);
			}
		});
		mAddressEditText.setGravity(Gravity.CENTER);
		mAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean processed = false;
				// The keyboard's Next action moves focus from the address to the name field.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mNameEditText.requestFocus();
					processed = true;
				}
				return processed;
			}
		});
		// The field stays disabled until onMapInitialized reports a ready map, so no search script
		// is sent before the page can run it.
		mAddressEditText.setEnabled(false);

		mNameEditText = view.findViewById(R.id.nameEditText);
		mNameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					mNameEditText.setGravity(Gravity.TOP | Gravity.LEFT);
				} else {
					mNameEditText.setGravity(Gravity.CENTER);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mNameEditText.setGravity(Gravity.CENTER);
		mNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean processed = false;
				// The keyboard's Done action takes the same save path as the Done text view.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onEnterNewFavorite();
					processed = true;
				}
				return processed;
			}
		});
		mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// The keyboard is hidden as soon as the user starts dragging the suggestion list.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					hideKeyboard(getContext());
				}
			}
		};
		mRecyclerView = view.findViewById(R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mRecyclerView.setAdapter(mAdapter);
		mProgressBar = view.findViewById(R.id.progressBar);

		mWebView = view.findViewById(R.id.webView);
		// JavaScript must be on both for the page and for the javascript: URLs sent by
		// positionMapToCity and searchForAddress. The page reaches mWebAppInterface under the name
		// "Nexi".
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebAppInterface = new WebAppInterface(getContext());
		mWebAppInterface.setOnInitListener(this);
		mWebView.addJavascriptInterface(mWebAppInterface, "Nexi");
		mWebView.setWebViewClient(mWebViewClient);
		// Loading the page starts the init handshake that ends in onMapInitialized.
		mWebView.loadUrl("file:///android_asset/map.html");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast assumes the host is EnterFavoriteActivity; any other host throws
		// ClassCastException here.
		final EnterFavoriteActivity activity = (EnterFavoriteActivity) getActivity();
		if (activity != null) {
			setOrderParam(activity.getOrderParam());
			setRequestCode(activity.getRequestCode());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		GAUtil.trackGAScreen(getContext(), "Экран ввода любимого адреса");
		// Added here and removed in onPause, so the listener is registered exactly once while the
		// fragment is resumed.
		mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		mRecyclerView.removeOnScrollListener(mRecyclerViewScrollListener);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			hideKeyboard(activity);
		}
	}


	public Order.OrderParam getOrderParam() {
		return orderParam;
	}

	public void setOrderParam(Order.OrderParam orderParam) {
		this.orderParam = orderParam;
	}

	@Override
	public boolean onListItemClick(int position) {
		// Steps run in order: the suggestion's value goes to the map search, the display name plus
		// a trailing space fills the field with the cursor at the end, and the text is then
		// geocoded.
		YandexMapsAddress suggestion = mAdapter.getItem(position);
		searchForAddress(suggestion.getValue());
		String text = suggestion.getDisplayName() + " ";
		// setText runs the TextWatcher at once, which clears place and searches again. Geocoding
		// starts only after that, so its result is not wiped by the watcher.
		mAddressEditText.setText(text);
		mAddressEditText.setSelection(text.length(), text.length());
		onLocationSearch();
		return false;
	}

	@Override
	public void onListItemLongClick(int position) {

	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * Geocodes the field's full text with a fixed Moscow centre as the reference location. The
	 * list and the field stay locked until onSuccessResponse or onFailure unlocks them.
	 */
	private void onLocationSearch() {
		// fixed search origin (Moscow centre)
		Location loc = new Location("loc");
		loc.setLatitude(ActiveProfile.MOSCOW_CENTER_LATITUDE);
		loc.setLongitude(ActiveProfile.MOSCOW_CENTER_LONGITUDE);

		// Posted so the view changes run on the UI thread.
		mProgressBar.post(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.VISIBLE);
				mRecyclerView.setEnabled(false);
				mAddressEditText.setEnabled(false);
				hideKeyboard(getContext());
			}
		});
		YandexMaps ym = new YandexMaps();
		ym.getAddressBy(mAddressEditText.getText().toString(), loc, this);
	}

	private void onSearchScheme(String url) {
		// Expects "address=" followed by one character, the name, one separator character, then
		// "addresses=" and the JSON list, with address before addresses. If either key is missing,
		// nothing happens.
		int addressIndex = url.indexOf(ADDRESS);
		if (addressIndex != -1) {
			final int addressesIndex = url.indexOf(ADDRESSES);
			if (addressesIndex != -1) {
				final List<YandexMapsAddress> allPlaces = new ArrayList<>();
				// For example, in "…?address=mo&addresses=%5B%5D" the +1 skips '=' and the -1
				// drops '&', which gives "mo".
				String name = url.substring(addressIndex + ADDRESS.length() + 1, addressesIndex - 1);
				try {
					name = URLDecoder.decode(name, "UTF-8");
					if (!TextUtils.isEmpty(name)) {
						// Predefined places are matched on the lowercased name and placed ahead of
						// the map's results. If decoding fails, they are skipped but the JSON part
						// is still parsed.
						List<YandexMapsAddress> predefinedPlaces = NexiApplication.getActiveProfile().findPredefined(name.toLowerCase());
						allPlaces.addAll(predefinedPlaces);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Everything after "addresses=" is taken as URL-encoded JSON for a list of
				// YandexMapsAddress.
				String addressesStr = url.substring(addressesIndex + ADDRESSES.length() + 1);
				try {
					addressesStr = URLDecoder.decode(addressesStr, "UTF-8");
					Gson gson = new GsonBuilder().create();
					Type type = new TypeToken<List<YandexMapsAddress>>() {
					}.getType();
					List<YandexMapsAddress> parsedPlaces = gson.fromJson(addressesStr, type);
					// Gson yields null for an empty string, so only the predefined places are
					// shown then.
					if (parsedPlaces != null) {
						allPlaces.addAll(parsedPlaces);
					}
					// Reached only when decoding and parsing succeed. On any caught failure, the
					// list keeps its previous contents.
					mAdapter.refill(allPlaces);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JsonParseException e) {
					e.printStackTrace();
					LogUtil.Loge(e);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					LogUtil.Loge(e);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					LogUtil.Loge(e);
				}
				LogUtil.Log(addressesStr);
			}
		}
	}

	private void positionMapToCity(String string) {
		// Locale.ENGLISH keeps the formatting independent of the device locale.
		String mapCommand = String.format(Locale.ENGLISH, "javascript:positionMapToCity('%s'); ", string);
		mWebView.loadUrl(mapCommand);
	}

	private void searchForAddress(String string) {
		// The text is escaped, so quotes, backslashes and line breaks in the user's input cannot
		// end the JavaScript string early.
		String mapCommand = String.format(Locale.ENGLISH, "javascript:searchForAddress('%s'); ", escapeJs(string));
		mWebView.loadUrl(mapCommand);
	}

	// escapes text for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// A null value passes through, and String.format then writes the word null into the
		// script.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. For example, a'b becomes a\'b.
		return value.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	/**
	 * Always uses the address field's window token, whichever field has focus. A null context does
	 * nothing.
	 */
	public void hideKeyboard(Context callingContext) {
		if (callingContext != null) {
			InputMethodManager inputManager = (InputMethodManager)
					callingContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mAddressEditText.getWindowToken(), 0);
		}
	}

	public void showKeyboard(Context context) {
		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mAddressEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Saves the favorite or, if the address is empty or not yet geocoded, shows the address
	 * restrictions toast and stays on screen.
	 */
	private void onEnterNewFavorite() {
		final String address = mAddressEditText.getText().toString();
		// Saving needs both non-empty address text and a Place geocoded from that text; editing
		// the text clears the stored place.
		if (!TextUtils.isEmpty(address) && place != null) {
			// Posted, so the database write and the finish run on the UI thread after the current
			// event.
			mTitleImageView.post(new Runnable() {
				@Override
				public void run() {
					Intent res = new Intent();
					SQLiteDatabase db = NexiApplication.getDB();
					// The name may be empty. The address text and the geocoded place are stored
					// with it.
					long key = dbOpenHelper.addFavorite(db, mNameEditText.getText().toString(), address, place);
					// A key of zero or less counts as a failed insert. The activity then finishes
					// with RESULT_CANCELED after the error toast.
					if (key <= 0) {
						LogUtil.Loge("Error adding to db: favorites");
						Toast.makeText(getContext(), R.string.MINDLESS_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
					}
					// The request code is sent back on success and on failure alike, so the caller
					// can tell which request this result answers.
					res.putExtra("request_code", getRequestCode());
					FragmentActivity activity = getActivity();
					if (activity != null) {
						activity.setResult(key > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, res);
						activity.finish();
					}
				}
			});
		} else {
			Toast.makeText(getContext(), R.string.ADDRESS_RESTRICTIONS, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSuccessResponse(Place place) {
		this.place = place;
		mTitleImageView.post(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				mRecyclerView.setEnabled(true);
				mAddressEditText.setEnabled(true);
			}
		});
	}

	@Override
	public void onSuccessResponse(ArrayList<Place> places) {

	}

	@Override
	public void onFailure(int statusCode) {
		mTitleImageView.post(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				mRecyclerView.setEnabled(true);
				mAddressEditText.setEnabled(true);
				Toast.makeText(getContext(), R.string.MINDLESS_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onMapInitialized(final boolean init) {
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				if (!init) {
					mWebView.loadUrl("file:///android_asset/map.html");
				} else {
					mAddressEditText.setEnabled(true);
					mProgressBar.setVisibility(View.GONE);
					showKeyboard(getContext());
				}
			}
		});

	}
}
