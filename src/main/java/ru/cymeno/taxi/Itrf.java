/*
 * Places and cancels orders by sending requests through ItrfClient.get and reports each outcome to
 * an optional listener. makeOrder writes the caller's phone and name plus fixed flags into the
 * given RequestParams and asks for a new order. Gson turns the reply into the private Order class,
 * whose id and number go to the listener. cancelOrder sends an order id with a fixed status, admin
 * flag and comment. Replies arrive later in TextHttpResponseHandler callbacks, and a null listener
 * simply receives nothing.
 */
package ru.cymeno.taxi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

public class Itrf {
    private static final String URL_REQUEST_ORDER = "/neworder";
    private static final String URL_CANCEL_ORDER = "/set";

    /**
     * These public names let callers put addresses and other order details into the RequestParams
     * they pass to makeOrder.
     */
    public static final String FROM_ADDRESS_PARAM = "address_from";
    public static final String TO_ADDRESS_PARAM = "address_to";
    public static final String PHONE = "phone";
    public static final String FIO = "fio";
    public static final String SHOW_NUMBER = "show_number";
    public static final String ADV = "adv";
    public static final String DESCRIPTION = "description";

    private static final String JSON = "json";

    private static final String COMMENT = "comment";
    public static final String OPTION = "option";
    public static final String CHAIR = "chair";
    private static final String ADMIN = "admin";
    private static final String STATUS = "status";
    private static final String ORDER = "order";
    private static final String RESULT = "result";
    public static final String DATE = "date";
    private static final String TYPEORDER = "typeorder";
    private static final String TYPEORDER_VALUE = "предварительный";

    /**
     * A date pattern in the style of SimpleDateFormat: the date, a literal T, then 24-hour time to
     * seconds, with no time zone.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final String CANCELED_BY_CLIENT = "Отозван клиентом";

    public static final String TARIF_GUID = "tarif_guid";
    public static final String TARIFF = "TARIFF:";
    public static final String PLATFORM = "Android";

    /**
     * Writes into the caller's params object, so that object still holds these fields after the
     * call. The request itself completes asynchronously.
     */
    public void makeOrder(String phone, String fio, RequestParams params, final ItrfOrderMakeListener listener) {

        params.put(Itrf.PHONE, phone);
        params.put(Itrf.FIO, fio);
        params.put(Itrf.SHOW_NUMBER, "true");
        // The result and typeorder fields always carry these fixed values.
        params.put(Itrf.RESULT, JSON);
        params.put(Itrf.TYPEORDER, TYPEORDER_VALUE);


        ItrfClient.get(URL_REQUEST_ORDER, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (null != listener) {
                    listener.onFailure(statusCode);
                }
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The reply body is parsed straight into Order; the id and number come from the
                // "id" and "number" fields. An empty body or one that is not an order's JSON is
                // reported as a failure with the HTTP status.
                Gson gson = new GsonBuilder()
                        .create();
                Type orderType = new TypeToken<Order>() {
                }.getType();
                Order order;
                try {
                    order = gson.fromJson(responseString, orderType);
                } catch (JsonSyntaxException e) {
                    order = null;
                }
                if (null != listener) {
                    if (null != order) {
                        // The id or the number is null when the reply lacks that field.
                        listener.onOrderMakeResponse(order.getId(), order.getNumber());
                    } else {
                        listener.onFailure(statusCode);
                    }
                }
            }
        });
    }



    /**
     * Sends status 6 with admin false and the fixed comment for the given order id. The body of a
     * successful reply is not read, so any status that reaches onSuccess counts as a cancel.
     */
    public void cancelOrder(String orderId, final ItrfOrderCancelListener listener) {

        RequestParams params = new RequestParams();
        params.put(ORDER, orderId);
        params.put(ADMIN, false);
        params.put(STATUS, 6);
        params.put(COMMENT, CANCELED_BY_CLIENT);

        ItrfClient.get(URL_CANCEL_ORDER, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable throwable) {
                if (null != listener) {
                    listener.onFailure(statusCode);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (null != listener) {
                    listener.onOrderCancelSuccess();
                }
            }
        });
    }

    /**
     * Gson fills id and number by field name through reflection, so it does not need the setters.
     */
    private class Order {
        private String id;
        private String number;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

    }
}
