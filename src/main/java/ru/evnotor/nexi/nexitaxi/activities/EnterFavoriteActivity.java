/*
 * Keeps the order parameter and request code passed in the launching intent, and exposes them
 * through getters for whatever runs inside the activity_enter_favorite layout.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.os.Bundle;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Order;

public class EnterFavoriteActivity extends BaseActivity
{
    public static final String ORDER_PARAM = "order_param";
    public static final String REQUEST_CODE = "requestCode";

    private Order.OrderParam orderParam;
    private int requestCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_favorite);

        Bundle bundle = getIntent().getExtras();
        // Without extras, orderParam stays null and requestCode stays 0. A missing key inside the
        // extras also reads as 0, and that 0 is the value passed to Order.OrderParam.valueOf.
        if(bundle != null)
        {
            orderParam = Order.OrderParam.valueOf(bundle.getInt(ORDER_PARAM));
            requestCode = bundle.getInt(REQUEST_CODE);
        }
    }

    public Order.OrderParam getOrderParam()
    {
        return orderParam;
    }

    public void setOrderParam(Order.OrderParam orderParam)
    {
        this.orderParam = orderParam;
    }

    public int getRequestCode()
    {
        return requestCode;
    }
}
