package ru.evnotor.nexi.nexitaxi.activities;

import android.os.Bundle;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Order;

/**
 * Hosts AuthorizeFragment (declared in its layout), which reads the caller's order and request
 * code from here, sets the result and finishes.
 */
public class AuthorizeActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);
    }

    /** The order passed in "orderparam", or null when sign-in was not started from an order. */
    public Order getOrder()
    {
        return getIntent().getParcelableExtra("orderparam");
    }

    public int getRequestCode()
    {
        return getIntent().getIntExtra("request_code", 0);
    }
}
