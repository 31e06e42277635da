/*
 * Drives Itrf's makeOrder and cancelOrder against StandIns and checks what StandIns.itrf()
 * recorded for each order. Two shared listeners write into fields: makeListener stores the
 * returned id and number in made, while failures and a successful cancel go into result. Each test
 * waits on those fields with StandIns.waitFor. cancelOrderCancelsTheServiceOrder calls makeOrder
 * first because the cancel uses the id in made[0].
 */
package ru.cymeno.taxi;

import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ItrfTest {
    /**
     * made[0] is the service order id and made[1] the order number; arrays let the anonymous
     * listeners write them from callbacks.
     */
    private final String[] made = new String[2];
    /**
     * Holds either an Integer status code from onFailure or the string "cancelled" from a
     * successful cancel.
     */
    private final Object[] result = new Object[1];

    private final ItrfOrderMakeListener makeListener = new ItrfOrderMakeListener() {
        public void onFailure(int statusCode) {
            result[0] = statusCode;
        }

        public void onOrderMakeResponse(String id, String number) {
            made[0] = id;
            made[1] = number;
        }
    };

    private final ItrfOrderCancelListener cancelListener = new ItrfOrderCancelListener() {
        public void onFailure(int statusCode) {
            result[0] = statusCode;
        }

        public void onOrderCancelSuccess() {
            result[0] = "cancelled";
        }
    };

    @Before
    public void setUp() {
        StandIns.start();
    }

    private Map<String, String> makeOrder() {
        RequestParams params = new RequestParams();
        params.put(Itrf.FROM_ADDRESS_PARAM, "Москва, Тверская улица, 1");
        new Itrf().makeOrder("+79161234567", "Иван", params, makeListener);
        StandIns.waitFor(() -> made[0] != null);
        // Reads back the fields StandIns stored under the new id, so tests compare them with what
        // was sent.
        return StandIns.itrf().order(made[0]);
    }

    @Test
    public void makeOrderReportsTheServiceIdAndNumber() {
        Map<String, String> order = makeOrder();
        assertEquals(order.get("number"), made[1]);
        assertEquals("+79161234567", order.get("phone"));
        assertEquals("Москва, Тверская улица, 1", order.get("address_from"));
        assertEquals("предварительный", order.get("typeorder"));
    }

    @Test
    public void emptyOrUnreadableReplyIsAFailureWithItsStatus() {
        // An empty reply and a non-JSON text reply both arrive with status 200, and each must
        // reach onFailure with that status instead of onOrderMakeResponse.
        for (String reply : new String[]{"", "Сервис недоступен"}) {
            // Cleared for each reply so the wait below sees this iteration's outcome, not the
            // previous one.
            result[0] = null;
            StandIns.withReply("itrf.url", reply, () -> {
                new Itrf().makeOrder("+79161234567", "Иван", new RequestParams(), makeListener);
                StandIns.waitFor(() -> result[0] != null);
            });
            assertEquals(200, result[0]);
        }
    }

    @Test
    public void cancelOrderCancelsTheServiceOrder() {
        makeOrder();
        new Itrf().cancelOrder(made[0], cancelListener);
        StandIns.waitFor(() -> result[0] != null);
        assertEquals("cancelled", result[0]);
        Map<String, String> order = StandIns.itrf().order(made[0]);
        // The cancelled service order holds status "6" and the comment checked below.
        assertEquals("6", order.get("status"));
        assertEquals("Отозван клиентом", order.get("comment"));
    }

    @Test
    public void refusedCancelReportsItsStatus() {
        // An id that StandIns never issued is refused, and the 404 status reaches onFailure.
        new Itrf().cancelOrder("no-such-order", cancelListener);
        StandIns.waitFor(() -> result[0] != null);
        assertEquals(404, result[0]);
    }
}
