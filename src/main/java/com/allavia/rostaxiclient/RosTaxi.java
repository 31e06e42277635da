/*
 * Wraps the taxi service's HTTP endpoints. Each public request method fills a RequestParams with
 * the stored api key and its own values, sends it through RosTaxiClient, and turns the text
 * response into calls on the listener it was given. Bodies are read as JSON with Gson, either into
 * the RosTaxi model types or into the two private classes at the end, OrderId and LatLon. Nine of
 * the twelve request methods move their success handling onto a new Thread, so those callbacks
 * arrive off the thread that delivered the response. Every HTTP-level onFailure, and the success
 * paths of requestSMSCodeForPhone, signUpByPhone and makeOrderByClientId, run directly in the
 * handler. The only shared state is apiKey, so a request built before setApiKey goes out without a
 * key.
 */
package com.allavia.rostaxiclient;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.allavia.rostaxiclient.listeners.RosTaxiAuthorizationListener;
import com.allavia.rostaxiclient.listeners.RosTaxiCancelOrderListener;
import com.allavia.rostaxiclient.listeners.RosTaxiDriverListener;
import com.allavia.rostaxiclient.listeners.RosTaxiDriverLocationListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderMakeListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderStatusListener;
import com.allavia.rostaxiclient.listeners.RosTaxiOrdersHistoryListener;
import com.allavia.rostaxiclient.listeners.RosTaxiTariffsListener;
import com.allavia.rostaxiclient.listeners.RosTaxiUpdateProfileListener;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Client for the taxi HTTP API. Every request carries the key set through setApiKey; a null key is
 * dropped from the parameters, so the request goes without one. Each call reports through its
 * listener, and a null listener is allowed everywhere, so results are simply dropped.
 */
public class RosTaxi {
		
	/**
	 * Paths are handed to RosTaxiClient as they are. Several pairs share one endpoint: the login
	 * and profile read both use /passager/get, registration and profile write both use
	 * /passager/add, and the two GPS paths are identical.
	 */
	private static final String URL_TARIFFS_JSON = "/tariff/list";
	private static final String URL_REGISTRATION = "/passager/add";
	private static final String URL_LOGIN = "/passager/get";
	private static final String URL_PROFILE_GET = "/passager/get";
	private static final String URL_PROFILE_SET = "/passager/add";
	private static final String URL_REQUEST_ORDER = "/request/setcar";
	private static final String URL_ORDERS_HISTORY = "/profile/history";
	private static final String URL_ORDER_STATUS = "/request/status";
	private static final String URL_DRIVER = "/driver/get";
	private static final String URL_DRIVER_GPS = "/gps/get";
	private static final String URL_GPS_DRIVER = "/gps/get";
	private static final String URL_GPS_DRIVERS = "/gps/list";
	private static final String URL_GPS_CARS = "/car/list";
	private static final String URL_GPS_CAR = "/car/get";
	private static final String URL_ORDER_CANCEL = "/request/cancel";
	private static final String URL_ORDER_FEEDBACK = "/request/feeadback";
	private static final String URL_BALANCE = "/driver/balance";
	private static final String URL_BALANCE_PLUS = "/driver/balance/plus";
	private static final String URL_BALANCE_MINUS = "/driver/balance/minus";
	private static final String URL_COMPANYS = "/company/list";


	private static final String URL_COMPANY = "/company/get";
	private static final String URL_responsible = "/company/responsible";


	/**
	 * makeOrderByClientId adds only the api key and the id to the params it receives, so every
	 * other order field must already be in the caller's RequestParams. These public names are the
	 * keys a caller can use for that.
	 */
	public static final String CATEGORY_PARAM = "category";
	public static final String ID_PARAM = "id";
	/**
	 * postFeedbackForOrderById sends the numeric rating under this key.
	 */
	private static final String STATUS = "status";

	private static final String API_PARAM = "apikey";
	private static final String PHONE_PARAM = "phone";
	public static final String PHONE1_PARAM = "phone1";

	private static final String NAME_PARAM = "name";
	private static final String EMAIL_PARAM = "email";
	private static final String CODE_PARAM = "code";
	public static final String TIME_PARAM = "time";
	public static final String COMMENT_PARAM = "description";
	public static final String FROM_ADDRESS_PARAM = "from.address";
	public static final String FROM_ADDRESS_PARAM_V6 = "AddressFromCity";
	public static final String FROM_ADDRESS_HOME_PARAM_V6 = "AddressFromHouse";

	public static final String FROM_COMMENT_PARAM = "from.comment";

	public static final String FROM_ADDRESS_STREET_PARAM_V6 = "AddressFromStreet";

	public static final String FROM_LAT_PARAM = "from.lat";
	public static final String FROM_LON_PARAM = "from.lon";

	public static final String TO_ADDRESS_PARAM = "to.address";
	public static final String TO_ADDRESS_CITY_PARAM = "AddressToCity";

	public static final String TO_ADDRESS_HOME_PARAM = "AddressToHouse";

	public static final String TO_ADDRESS_STREET_PARAM = "AddressToStreet";

	public static final String TO_LAT_PARAM = "to.lat";
	public static final String TO_LON_PARAM = "to.lon";
	public static final String TARIFF_PARAM = "tariff";
	public static final String DATE_PARAM = "date";
	public static final String PAYMENT_PARAM = "payment";
	public static final String TYPE_PARAM = "rule";
	public static final String SMS = "sms";
	public static final String UNIVERSAL_PARAM = "sv_universal";
	public static final String SV_CHILD_CHAIR_PARAM = "sv_child_chair";
    public static final String DEADLINE_PARAM = "deadline";

    /**
     * This is the same key as COMMENT_PARAM. postFeedbackForOrderById sends the feedback text
     * under it.
     */
    public static final String DESCRIPTION_PARAM = "description";


    /**
     * The key is read when each request is built, so a change affects only requests made
     * afterwards, not ones already sent.
     */
    private String apiKey;

	/**
	 * Takes no copy and does no checking. A null value makes later requests go without an apikey
	 * parameter.
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	public String getApiKey() {
		return this.apiKey;
	}

	/**
	 * The phone number goes under the id key to the login path. The response body is never read,
	 * so any successful HTTP response becomes onSmsResponseSuccess.
	 */
	public void requestSMSCodeForPhone(final String phoneNumber, final RosTaxiAuthorizationListener listener) {
		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(ID_PARAM, phoneNumber);
		RosTaxiClient.get(URL_LOGIN, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
			                      String responseString) {
				// This runs directly in the response handler, not on a separate thread.
				if (listener != null) {
					listener.onSmsResponseSuccess();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
			                      String responseString, Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});
	}

	/**
	 * The phone number goes under the phone key to the registration path. The raw response text,
	 * unparsed, is what onLoginSuccess receives.
	 */
	public void signUpByPhone(final String phoneNumber, final RosTaxiAuthorizationListener listener) {
		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(PHONE_PARAM, phoneNumber);
		System.err.println(phoneNumber);

		RosTaxiClient.get(URL_REGISTRATION, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
			                      String responseString) {
				// TextUtils.isEmpty is true for both null and "". An empty body is therefore
				// reported through onFailure with the HTTP status code, which here is a success
				// code such as 200.
				if (!TextUtils.isEmpty(responseString)) {
					if (listener != null) {
						listener.onLoginSuccess(responseString);
					}
				} else {
					if (listener != null) {
						listener.onFailure(statusCode);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
			                      String responseString, Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});
	}

    /**
     * The caller's RequestParams object is changed in place: the api key and profile id are put
     * into it before sending. The caller keeps that object with those two entries added.
     */
    public void makeOrderByClientId(final String profileId, RequestParams params, final RosTaxiOrderMakeListener listener){
        params.put(API_PARAM, apiKey);
        params.put(ID_PARAM, profileId);

        RosTaxiClient.get(URL_REQUEST_ORDER, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                // A new Gson is built per response. With no options, it maps JSON keys straight to
                // field names.
                Gson gson = new GsonBuilder().create();
                Type collectionType = new TypeToken<Collection<OrderId>>() {
                }.getType();

                // This is a plain substring test on the raw text. Any body containing "error"
                // anywhere, even inside a value, is reported as -20 without any parsing.
                if(responseString.contains("error")){
                    if (listener != null) {
                        listener.onFailure(-20);
						LogUtil.Loge("error placing order: "+responseString);
                    }
                }else{
                    System.err.println("orderSuccess " + responseString);
                    // The body is expected to be a JSON array of order ids; only the first element
                    // is used. An empty array, an empty body or a body that is not an array is
                    // reported as -2.
                    Collection<OrderId> orders = null;
                    try {
                        orders = gson.fromJson(responseString, collectionType);
                    } catch (JsonSyntaxException e) {
                        LogUtil.Loge(e);
                    }
                    if (orders == null || orders.isEmpty()) {
                        if (listener != null) {
                            listener.onFailure(Consts.PARSE_ERROR);
                        }
                        return;
                    }
                    // Gson builds the collection in array order, so this is element 0. For the
                    // body [{"id":"a7","number":5}], onOrderMakeResponse receives "a7", and the
                    // number is never read here.
                    OrderId singleOrder = orders.iterator().next();

                    if (listener != null) {
                        listener.onOrderMakeResponse(singleOrder.getId());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                if (listener != null) {
                    listener.onFailure(statusCode);
                }
            }
        });
    }

    public void getDriverByIdentifier(String driverId, final RosTaxiDriverListener listener){
        RequestParams params = new RequestParams();
        params.put(API_PARAM, apiKey);
        params.put(ID_PARAM, driverId);

        RosTaxiClient.get(URL_DRIVER, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  final String responseString) {
                // Parsing and the listener call both run on this new thread. onDriverSuccess and
                // the -2 failure therefore never arrive on the thread that delivered the response.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new GsonBuilder().create();
                        Type driverType = new TypeToken<RosTaxiDriver>() {
                        }.getType();
                        RosTaxiDriver driver;
                        try {
                            // An empty body parses to null without throwing, and that null is
                            // passed to onDriverSuccess as is.
                            driver = gson.fromJson(responseString, driverType);
                        } catch (JsonSyntaxException e) {
                            LogUtil.Loge(e);
                            if (listener != null) {
                                listener.onFailure(Consts.PARSE_ERROR);
                            }
                            return;
                        }

                        if (listener != null) {
                            listener.onDriverSuccess(driver);
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                if (listener != null) {
                    listener.onFailure(statusCode);
                }
            }
        });
    }

	/**
	 * Reports a location only when both coordinates are non-zero; a body that does not parse, a
	 * null parse result or a zero latitude or longitude is reported as -2.
	 */
	public void getDriverLocationByDriverId(String driverId, final RosTaxiDriverLocationListener listener){
		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(ID_PARAM, driverId);

		RosTaxiClient.get(URL_DRIVER_GPS, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
			                      final String responseString) {
				// This is the same threading as getDriverByIdentifier: the listener is called from
				// a fresh thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Gson gson = new GsonBuilder().create();
						Type latLonType = new TypeToken<LatLon>() {
						}.getType();

						// The server sends the coordinates under the single-letter keys declared
						// on LatLon. A body that does not parse counts as no position.
						LatLon latlon = null;
						try {
							latlon = gson.fromJson(responseString, latLonType);
						} catch (JsonSyntaxException e) {
							LogUtil.Loge(e);
						}

						if (latlon != null && latlon.getLat() != 0 && latlon.getLon() != 0) {
							// The provider string only labels the Location. Only latitude and
							// longitude are set on it.
							Location location = new Location("driver");
							location.setLatitude(latlon.getLat());
							location.setLongitude(latlon.getLon());

							if (listener != null) {
								listener.onDriverLocationSuccess(location);
							}
						}else{
							if (listener != null) {
								listener.onFailure(Consts.PARSE_ERROR);
							}
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
			                      String responseString, Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});
	}

	public void getTariffs(final RosTaxiTariffsListener listener) {
		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);

		RosTaxiClient.get(URL_TARIFFS_JSON, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,	String responseString) {
				// All filtering and sorting happens on this background thread, once per response.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Gson gson = new GsonBuilder().create();
							// Gson's Map adapter keys each entry by the JSON object's member name.
							// That name becomes the tariffId used for the Rate below.
							Type collectionType = new TypeToken<Map<String, RosTaxiTariff>>() {
							}.getType();

							// The body is a JSON object keyed by tariff id. A malformed, empty or
							// "null" body is reported as -2.
							Map<String, RosTaxiTariff> tariffsById = gson.fromJson(
									responseString, collectionType);
							if (tariffsById == null) {
								if (listener != null) {
									listener.onFailure(Consts.PARSE_ERROR);
								}
								return;
							}

							// fullTariffs collects every tariff that passes the prefix test.
							// filteredTariffs keeps only those that are also open at the current
							// hour and match today's kind of day.
							ArrayList<RosTaxiTariff> filteredTariffs = new ArrayList<>();
							ArrayList<RosTaxiTariff> fullTariffs = new ArrayList<>();
							// only tariffs whose id starts with this prefix are offered in the app
							String appTariffPrefix = "Приложение";
							for (String tariffId : tariffsById.keySet()) {

								RosTaxiTariff taxiTariff = tariffsById.get(tariffId);
								// The test reads getUniqId, not the map key. The id must be
								// strictly longer than the prefix, so an id that is exactly the
								// prefix is skipped. A tariff that passes gets a Rate built from
								// the map key and joins fullTariffs whatever the time.
								if (taxiTariff.getUniqId().length() > appTariffPrefix.length() && (taxiTariff.getUniqId().substring(0, appTariffPrefix.length()).equals(appTariffPrefix))) {
									Rate rate = new Rate(taxiTariff.getCategory(), taxiTariff.getMinimumAmount(), taxiTariff.getLimitTime(), tariffId);
									taxiTariff.setRate(rate);
                                    fullTariffs.add(taxiTariff);

									Date currentDate = new Date();
									// This is the local hour, 0 to 23, taken once per tariff from
									// a fresh Date.
									int hour = currentDate.getHours();
									// Both bounds are inclusive whole hours. With start 8 and end
									// 20, hours 8 through 20 pass, including 20:59. When start is
									// not below end, the next test handles a window that wraps
									// past midnight.
									if ((taxiTariff.getWorkStart() <= hour && taxiTariff.getWorkEnd() >= hour) || taxiTariff.getWorkStart() >= taxiTariff.getWorkEnd()) {
										// Take start 22 and end 6: hour 23 passes because 22 <=
										// 23, hour 3 passes because 6 >= 3, and hour 12 fails both
										// tests. When start equals end, one test always holds, so
										// the tariff is open all day.
										if (taxiTariff.getWorkStart() <= hour || taxiTariff.getWorkEnd() >= hour) {
											Calendar cal = Calendar.getInstance();
											cal.setTime(currentDate);
											// Saturday and Sunday count as holidays, using the
											// default Calendar's time zone and locale. For
											// example, a tariff with 2 days passes on Saturday
											// (true == true) but fails on Monday. A tariff with 5
											// days passes on Monday (false == false).
											boolean isHoliday = (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
											// weekday tariffs list exactly 5 days; a tariff of all 7 days
											// is offered on every day
											if (taxiTariff.getDays().size() == 7 || isHoliday == (taxiTariff.getDays().size() != 5)) {

												filteredTariffs.add(taxiTariff);
												System.err.println("filteredTariffs: " + taxiTariff.getName());
											}
										}
									}
								}
							}
							System.err.println("Ssize " + filteredTariffs.size());
							// Only filteredTariffs is sorted, with the comparator built from these
							// two parameters in this order. fullTariffs keeps the map's iteration
							// order.
							Collections.sort(filteredTariffs, RosTaxiTariff.getComparator(RosTaxiTariffComparator.SortParameter.MINIMUM_AMOUNT_ASCENDING, RosTaxiTariffComparator.SortParameter.CATEGORY_DESCENDING));

							if (listener != null) {
								listener.onTariffsResponse(filteredTariffs, fullTariffs);
							}
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
							LogUtil.Loge(e);
							if (listener != null) {
								listener.onFailure(Consts.PARSE_ERROR);
							}
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
			                      Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}

		});
	}

	/**
	 * Loads a profile by id. A body that parses to null is still passed to onSuccess; one that does
	 * not parse is reported as -2.
	 */
	public void getClientProfileByClientId(String profileId, final RosTaxiUpdateProfileListener listener){
		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(ID_PARAM, profileId);

		RosTaxiClient.get(URL_PROFILE_GET, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, final String responseString) {
				// The parse runs on a new thread, and either callback is made from it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Gson gson = new GsonBuilder().create();
						Type profileType = new TypeToken<RosTaxiClientProfileResponse>() {
						}.getType();

						RosTaxiClientProfileResponse profile;
						try {
							profile = gson.fromJson(responseString, profileType);
						} catch (JsonSyntaxException e) {
							LogUtil.Loge(e);
							if (listener != null) {
								listener.onFailure(Consts.PARSE_ERROR);
							}
							return;
						}

						if (listener != null) {
							listener.onSuccess(profile);
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
			                      Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});
	}

	/**
	 * This sends the profile fields to the same path that signUpByPhone uses. Like a null key, a
	 * null name or email is left out of the request.
	 */
	public void setClientProfileByClientId(String profileId, String name, String email, final RosTaxiUpdateProfileListener listener){

		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(ID_PARAM, profileId);
		params.put(NAME_PARAM, name);
		params.put(EMAIL_PARAM, email);

		// This is the only request in the class sent with post; every other method uses get.
		RosTaxiClient.post(URL_PROFILE_SET, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, final String responseString) {
				// The response body is ignored. A successful HTTP response is reported through the
				// no-argument onSuccess, called from a new thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onSuccess();
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
			                      Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});

	}

	/**
	 * Expects a JSON array of orders; an empty body, which gives null, and a body that does not
	 * parse are reported as -2.
	 */
	public void getOrdersHistoryByClientId(String profileId, final RosTaxiOrdersHistoryListener listener){

		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(ID_PARAM, profileId);

		RosTaxiClient.get(URL_ORDERS_HISTORY, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, final String responseString) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Gson gson = new GsonBuilder().create();
						// The body is read as a plain array. "[]" gives an empty array, which is
						// passed to onStatusSuccess rather than treated as a failure.
						Type collectionType = new TypeToken<RosTaxiOrder[]>() {
						}.getType();

						RosTaxiOrder[] orders = null;
						try {
							orders = gson.fromJson(responseString, collectionType);
						} catch (JsonSyntaxException e) {
							LogUtil.Loge(e);
						}
						if (orders == null) {
							if (listener != null) {
								listener.onFailure(Consts.PARSE_ERROR);
							}
							return;
						}

						if (listener != null) {
							listener.onStatusSuccess(orders);
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
			                      Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});

	}

	/**
	 * A parsed status goes to onStatusSuccess; a body that parses to null or does not parse is
	 * reported as -2.
	 */
	public void getOrderStatusById(String orderId, final RosTaxiOrderStatusListener listener){
		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(ID_PARAM, orderId);

		RosTaxiClient.get(URL_ORDER_STATUS, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, final String responseString) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The raw body is logged before parsing, so it appears even when parsing
						// fails.
						LogUtil.Log(responseString);
						Gson gson = new GsonBuilder().create();
						Type statusType = new TypeToken<RosTaxiOrderStatusResponse>() {
						}.getType();

						RosTaxiOrderStatusResponse status = null;
						try {
							status = gson.fromJson(responseString, statusType);
						} catch (JsonSyntaxException e) {
							LogUtil.Loge(e);
						}

						if (status != null) {
							if (listener != null) listener.onStatusSuccess(status);
						}else{
							if (listener != null) {
								listener.onFailure(Consts.PARSE_ERROR);
							}
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});
	}

	/**
	 * The order id goes under the id key. The outcome depends only on the HTTP result, never on
	 * the body text.
	 */
	public void cancelOrderById(String orderId, final RosTaxiCancelOrderListener listener){
		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(ID_PARAM, orderId);

		RosTaxiClient.get(URL_ORDER_CANCEL, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, final String responseString) {
				System.err.println("ordercancelled: " + responseString);
				new Thread(new Runnable() {
					@Override
					public void run() {

						// Any successful HTTP response is reported through onStatusSuccess on a
						// new thread, whatever the body says.
						if (listener != null) {
							listener.onStatusSuccess();
						}else{
							if (listener != null) {
								listener.onFailure(Consts.PARSE_ERROR);
							}
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				System.err.println("ordercancelFailure: " + responseString);
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});
	}

	/**
	 * The message and the rating go as request parameters through get. This method reuses
	 * RosTaxiCancelOrderListener, so its onStatusSuccess also means the feedback request
	 * succeeded.
	 */
	public void postFeedbackForOrderById(String orderId, String message, int rating, final RosTaxiCancelOrderListener listener){
		RequestParams params = new RequestParams();
		params.put(API_PARAM, apiKey);
		params.put(ID_PARAM, orderId);
		params.put(DESCRIPTION_PARAM, message);
		// The rating is sent as an int under the status key. Its range is not checked here.
		params.put(STATUS, rating);

		RosTaxiClient.get(URL_ORDER_FEEDBACK, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, final String responseString) {
				new Thread(new Runnable() {
					@Override
					public void run() {

						// As in cancelOrderById, the body is not read. Success depends only on the
						// HTTP status.
						if (listener != null) {
							listener.onStatusSuccess();
						}else{
							if (listener != null) {
								listener.onFailure(Consts.PARSE_ERROR);
							}
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (listener != null) {
					listener.onFailure(statusCode);
				}
			}
		});

	}

	/**
	 * Since there are no SerializedName annotations, the JSON keys must be exactly id and number.
	 * A missing id leaves getId returning null.
	 */
	private class OrderId{
		private String id;
		private int number;
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public int getNumber() {
			return number;
		}
		public void setNumber(int number) {
			this.number = number;
		}

	}

	/**
	 * Gson reads the coordinates from keys L and O. A missing key leaves the field at 0.0, which
	 * getDriverLocationByDriverId reports as -2.
	 */
	private class LatLon{
		/**
		 * Expose only takes effect when the Gson builder excludes fields without it. The builders
		 * here do not, so every field is read.
		 */
		@Expose
		@SerializedName("L")
		private double lat;
		@Expose
		@SerializedName("O")
		private double lon;

		public double getLat() {
			return lat;
		}
		public void setLat(double lat) {
			this.lat = lat;
		}
		public double getLon() {
			return lon;
		}
		public void setLon(double lon) {
			this.lon = lon;
		}
	}

}
