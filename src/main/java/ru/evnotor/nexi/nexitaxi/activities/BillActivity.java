/*
 * Shows the receipt for one stored taxi order: its car class, model and picture, price, date and
 * time, and payment method. The order id arrives in the launching intent's extras, or in the saved
 * state when the activity is recreated. Each onResume reloads the order from the local database by
 * that id. When an order is found, updateUI fills the views. When the id is empty or nothing
 * matches, the content is hidden and dialog 12 is shown, and choosing its first button restarts
 * MainActivity as a fresh task.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavia.rostaxiclient.Rate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragmentAction;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class BillActivity extends BaseActivity implements AlertDialogFragmentAction {

    /**
     * Database key of the order to display; written to the saved state under "order_id" so it
     * survives recreation.
     */
    private String orderId;
    /**
     * Null until the first onResume, and null again when the lookup finds nothing; every set*
     * method dereferences it, so they run only through updateUI after the null check.
     */
    private Order mOrder;

    private TextView mClassTextView;
    private TextView mModelTextView;
    private ImageView mCarImageView;
    private TextView mPriceTextView;
    private TextView mDateTimeTextView;
    private TextView mDateTextView;
    private TextView mTimeTextView;
    private TextView mPaymentTextView;
    private TextView mPaymentWayTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bill);

        mClassTextView = findViewById(R.id.classTextView);
        mModelTextView = findViewById(R.id.modelTextView);
        mCarImageView = findViewById(R.id.carImageView);

        mPriceTextView = findViewById(R.id.priceTextView);

        mDateTimeTextView = findViewById(R.id.dateTimeTextView);
        mDateTextView = findViewById(R.id.dateTextView);
        mTimeTextView = findViewById(R.id.timeTextView);

        mPaymentTextView = findViewById(R.id.paymentTextView);
        mPaymentWayTextView = findViewById(R.id.paymentWayTextView);

        // A fresh start reads the id from the intent, while recreation reads the copy stored by
        // onSaveInstanceState; with no extras the id stays null and onResume treats it as not
        // found.
        if (savedInstanceState==null){
            Bundle b = getIntent().getExtras();
            if (b != null){
                setOrderId(b.getString("order_id"));
            }
        }
        else
        {
            setOrderId(savedInstanceState.getString("order_id"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        GAUtil.trackGAScreen(this, "\u042d\u043a\u0440\u0430\u043d \u0447\u0435\u043a\u0430");

        //show bill from the order stored in the database
        if (!TextUtils.isEmpty(orderId)){
            SQLiteDatabase db = NexiApplication.getDB();
            mOrder = dbOpenHelper.fetchOrder(db, orderId);
            if (mOrder == null) {
                // Hiding the root keeps the empty layout out of view behind the dialog.
                findViewById(R.id.root).setVisibility(View.INVISIBLE);
                showDialogById(12);
                LogUtil.Loge(getString(R.string.ORDER_NOT_FOUND_ERROR));
            } else {
                updateUI();
            }
        }
        else
        {
            findViewById(R.id.root).setVisibility(View.INVISIBLE);
            showDialogById(12);
            LogUtil.Loge(getString(R.string.ORDER_NOT_FOUND_ERROR));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("order_id", orderId);
    }

    /**
     * Date and time share one try block, so if setDate fails to parse the deadline, setTime is
     * skipped too, but the payment rows after the block are still filled.
     */
    private void updateUI() {
        setCategory();
        setSum();
        setupDateTime();
        try {
            setDate();
            setTime();
        } catch (ParseException e) {
            e.printStackTrace();
            LogUtil.Loge(e);
        }
        setupPayment();
        setPaymentWay();
    }

    /**
     * The price comes from formatting the order sum into the R.string.roub resource, then applying
     * the light slab typeface and gray colour across the whole string.
     */
    private void setSum(){
        // createFromAsset loads the font file again on each call; none of these methods cache
        // typefaces.
        Typeface RobotoSlabLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Light.ttf");
        String str = getString(R.string.roub, mOrder.getSum());
        Spannable spannable = new SpannableString(str);
        spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabLight), 0, str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPriceTextView.setText(spannable);
    }

    private void setupDateTime(){
        Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        String str = getString(R.string.DATE_AND_TIME_HEADER);
        Spannable spannable = new SpannableString(str);
        spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDateTimeTextView.setText(spannable);
    }

    /**
     * The deadline is parsed with the Russian locale, so month names in the stored text must be in
     * the form that locale produces; a mismatch throws ParseException to updateUI.
     */
    private void setDate() throws ParseException {
        Locale locale = new Locale("ru", "RU");
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy \u0432 HH:mm", locale);
        // Parsing and formatting both use the fixed GMT+03:00 zone, so the shown date matches the
        // stored wall-clock text whatever the device's own zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        Date date = sdf.parse(mOrder.getDeadline());

        // For example, a deadline parsed as day 5 of month 3 of 2018 at 09:05 is shown as
        // 05.03.2018, because dd and MM pad to two digits.
        sdf = new SimpleDateFormat("dd.MM.yyyy", locale);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        String str = sdf.format(date);
        Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Spannable spannable = new SpannableString(str);
        spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDateTextView.setText(spannable);
    }

    private void setTime() throws ParseException {
        Locale locale = new Locale("ru", "RU");
        // The deadline is parsed here a second time, independently of setDate, with the same
        // pattern and zone.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy \u0432 HH:mm", locale);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        Date date = sdf.parse(mOrder.getDeadline());

        // Continuing the setDate example, the same deadline is shown as 09:05; HH gives a 24-hour
        // clock.
        sdf = new SimpleDateFormat("HH:mm", locale);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        String str = sdf.format(date);
        
        Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Spannable spannable = new SpannableString(str);
        spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTimeTextView.setText(spannable);
    }

    private void setupPayment(){
        Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        String str = getString(R.string.PAYMENT_HEADER);
        Spannable spannable = new SpannableString(str);
        spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPaymentTextView.setText(spannable);
    }

    private void setPaymentWay(){
        String str;
        // Only Cash maps to the cash label; any other value, a null payment included, shows the
        // card label.
        if (mOrder.getPayment() == Order.Payment.Cash)
            str = getString(R.string.CASH);
        else
            str = getString(R.string.CARD);
        Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Spannable spannable = new SpannableString(str);
        spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPaymentWayTextView.setText(spannable);
    }

    /**
     * Builds the class line from two spans with different weights, then picks the model name and
     * picture from the category's rate type.
     */
    public void setCategory(){
        Typeface RobotoCondensedLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        Typeface RobotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        String firstWord = getString(R.string.classLabel);
        String secondWord = mOrder.getCategory().getName();

        // For example, a label "Class" (5 chars) and category "Comfort" (7 chars) give "Class
        // comfort" (13 chars). The light span then covers 0–5, and the regular span covers 5–13,
        // taking in the space and the lowercased name.
        Spannable spannable = new SpannableString(firstWord + " " + secondWord.toLowerCase());
        spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, firstWord.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The end index is taken from the name's length before lowercasing, and it assumes
        // lowercasing keeps that length.
        spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), firstWord.length(), firstWord.length() + secondWord.length() + 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mClassTextView.setText(spannable);

        Typeface RobotoSlabBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
        mModelTextView.setTypeface(RobotoSlabBold);

        Rate.RateType type = mOrder.getCategory().getRateType();

        // A rate type outside these four cases matches no branch, so the model text and the
        // layout's default picture stay as they are.
        switch (type){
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
        }
    }

    //setters and getters
    public String getOrderId() {
        return orderId;
    }
    /**
     * Only stores the id; the display changes on the next onResume, which is what reads it.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Order getOrder() {
        return mOrder;
    }
    /**
     * Replaced by the database copy on the next onResume, so an order set here is not kept across
     * resumes.
     */
    public void setOrder(Order mOrder) {
        this.mOrder = mOrder;
    }

    //dialogs
    @Override
    public void onChoose(int dlgId, int btnId) {
        // Handles only dialog 12; other dialog ids, and buttons other than 0, do nothing.
        switch (dlgId){
            case 12:
                if (btnId==0){
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK clears the existing task, so this activity
                    // and anything beneath it are removed and Back cannot return to the receipt.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
                break;
        }
    }
    @Override
    public void onChooseWithCommand(int dlgId, int btnId, Intent intent) {

    }

    /**
     * Has the public void(View) signature Android requires for a layout onClick handler; it makes
     * the same task-clearing jump to MainActivity as dialog 12's first button.
     */
    public void onSkip(View view){
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
