/*
 * Shows a read-only detail screen for one past taxi order: car class with a model name and
 * picture, pickup and drop-off addresses, price, deadline date and time, payment method and the
 * collected comments. The order arrives as a Parcelable under the key "order". On first creation
 * it comes from the launching intent, and after recreation it comes from the state bundle, which
 * onSaveInstanceState writes under the same key. Each onResume records the screen view and calls
 * updateUI, which fills all views from mOrder through a chain of setters. Most setters build a
 * SpannableString and span its whole text with a CustomTypefaceSpan, loaded from a font file in
 * assets, plus the gray color. The toolbar's Up button just finishes the activity.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavia.rostaxiclient.Rate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class OrderHistoryActivity extends BaseActivity {

  /**
   * Class and model labels plus the car picture; only setCategory writes these three, choosing
   * them from the order's category.
   */
  private TextView mClassTextView;
  private TextView mModelTextView;
  private ImageView mCarImageView;
  /**
   * Each bold header view (from, to, date-time, payment, comment) is paired with a light value
   * view filled from the order.
   */
  private TextView mFromTextView;
  private TextView mFromAddressTextView;
  private TextView mToTextView;
  private TextView mToAddressTextView;
  private TextView mPriceTextView;

  private TextView mDateTimeTextView;
  private TextView mDateTextView;
  private TextView mTimeTextView;
  private TextView mCommentTextView;
  private TextView mCommentTextTextView;
  private TextView mPaymentWayTextView;
  private TextView mPaymentTextView;
  /**
   * Order shown on screen; onCreate assigns it, and every setter called from updateUI reads it, so
   * it has to be set before the first onResume.
   */
  private Order mOrder;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_history);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Up is drawn with the close icon, and a tap on it arrives in onOptionsItemSelected as
    // android.R.id.home.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    toolbar.setNavigationIcon(R.drawable.close);

    mClassTextView = findViewById(R.id.classTextView);
    mModelTextView = findViewById(R.id.modelTextView);
    mCarImageView = findViewById(R.id.carImageView);
    mFromTextView = findViewById(R.id.fromTextView);
    mFromAddressTextView = findViewById(R.id.fromAddressTextView);
    mToTextView = findViewById(R.id.toTextView);
    mToAddressTextView = findViewById(R.id.toAddressTextView);
    mPriceTextView = findViewById(R.id.priceTextView);

    mDateTimeTextView = findViewById(R.id.dateTimeTextView);
    mDateTextView = findViewById(R.id.dateTextView);
    mTimeTextView = findViewById(R.id.timeTextView);
    mPaymentTextView = findViewById(R.id.paymentTextView);
    mPaymentWayTextView = findViewById(R.id.paymentWayTextView);
    mCommentTextView = findViewById(R.id.commentTextView);
    mCommentTextTextView = findViewById(R.id.commentTextTextView);

    // A fresh launch takes the order from the intent extras; a recreated activity reads the copy
    // saved by onSaveInstanceState. If there are no extras at all, setOrder is never called and
    // mOrder keeps its default.
    if (savedInstanceState == null) {
      Bundle b = getIntent().getExtras();
      if (b != null) {
        setOrder(b.<Order>getParcelable("order"));
      }
    } else {
      setOrder(savedInstanceState.<Order>getParcelable("order"));
    }

  }

  @Override
  protected void onResume() {
    super.onResume();

    // Runs on every resume, not only on first creation, so each return to this screen is tracked
    // again under the same fixed screen name.
    GAUtil.trackGAScreen(this, "Экран истории заказа");

    // Views are refilled on each resume, so an order replaced through setOrder shows up the next
    // time the activity resumes.
    updateUI();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key must match the one read in onCreate, or a recreated activity would find no order.
    outState.putParcelable("order", mOrder);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Each setter writes only its own views, so their order matters only around the try block below.
   */
  private void updateUI() {
    setCategory();
    setSum();
    setFrom();
    setFromAddress();
    setTo();
    setToAddress();

    setupDateTime();

    // Date and time share one try: if the deadline text does not match the parse pattern, setDate
    // throws first and setTime is skipped, so both views keep their layout text, while the payment
    // and comment sections below are still filled.
    try {
      setDate();
      setTime();
    } catch (ParseException e) {
      e.printStackTrace();
      LogUtil.Loge(e);
    }

    setupPayment();
    setPaymentWay();

    setComment();
    setCommentText();

  }

  /**
   * Only a positive sum is shown, formatted through R.string.roub with the double as its argument;
   * a sum of 0 or below hides the price view entirely instead of printing a zero amount.
   */
  private void setSum() {
    double sum = mOrder.getSum();
    if (sum > 0) {
      Typeface RobotoSlabLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Light.ttf");
      String str = getString(R.string.roub, sum);
      Spannable spannable = new SpannableString(str);
      spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabLight), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      mPriceTextView.setText(spannable);
    } else {
      mPriceTextView.setVisibility(View.GONE);
    }
  }


  /**
   * Static header: bold Roboto in gray over the whole localized string.
   */
  private void setupDateTime() {
    Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
    String str = getString(R.string.DATE_AND_TIME_HEADER);
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mDateTimeTextView.setText(spannable);
  }

  /**
   * Parses the deadline text with the Russian-locale pattern "d MMMM yyyy в HH:mm", then reprints
   * only the calendar day as dd.MM.yyyy; a single-digit day such as 5 gains a leading zero and
   * prints as 05.
   */
  private void setDate() throws ParseException {

    Locale locale = new Locale("ru", "RU");

    SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy в HH:mm", locale);
    // Parsing and formatting use the same fixed GMT+03:00 zone, so the printed day and time equal
    // the wall-clock values in the deadline text whatever the device's own zone is.
    sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
    Date d = sdf.parse(mOrder.getDeadline());

    SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy", locale);
    sdf1.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
    String str = sdf1.format(d);
    Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mDateTextView.setText(spannable);
  }

  /**
   * Repeats setDate's parse of the same deadline text and prints only HH:mm, so a text ending in
   * "в 09:05" shows 09:05; a parse failure is thrown to updateUI.
   */
  private void setTime() throws ParseException {
    Locale locale = new Locale("ru", "RU");

    SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy в HH:mm", locale);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
    Date d = sdf.parse(mOrder.getDeadline());

    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", locale);
    sdf1.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
    String str = sdf1.format(d);
    Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mTimeTextView.setText(spannable);
  }

  private void setupPayment() {
    Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
    String str = getString(R.string.PAYMENT_HEADER);
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mPaymentTextView.setText(spannable);
  }

  /**
   * Any payment value other than Cash, null included, shows the card label.
   */
  private void setPaymentWay() {
    String str;
    if (mOrder.getPayment() == Order.Payment.Cash) {
      str = getString(R.string.CASH);
    } else {
      str = getString(R.string.CARD);
    }
    Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mPaymentWayTextView.setText(spannable);
  }

  private void setFrom() {
    String str = getString(R.string.FROM_ONLY);
    Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mFromTextView.setText(spannable);
  }

  private void setFromAddress()
  {
    String str;
    Place from = mOrder.getFrom();
    // A missing pickup place or an empty address falls back to the literal "...".
    if (from != null && !TextUtils.isEmpty(from.getAddress())) {
      str = from.getAddress();
    } else {
      str = "...";
    }
    Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mFromAddressTextView.setText(spannable);
  }

  private void setTo() {
    String str = getString(R.string.TO_ONLY);
    Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mToTextView.setText(spannable);
  }

  /**
   * The drop-off line starts as the TELL_THE_DRIVER prompt and is replaced only when a drop-off
   * place with a non-empty address exists.
   */
  private void setToAddress() {
    String str = getString(R.string.TELL_THE_DRIVER);
    Place to = mOrder.getTo();
    if (to != null && !TextUtils.isEmpty(to.getAddress())) {
      str = to.getAddress();
    }
    Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mToAddressTextView.setText(spannable);
  }

  private void setComment() {
    String str = getString(R.string.YOUR_COMMENT);
    Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mCommentTextView.setText(spannable);
  }

  /**
   * Joins up to three non-empty comments in a fixed order, the order's own, then pickup, then
   * drop-off, each followed by a newline; with only an order comment A and a drop-off comment B
   * the text is "A\nB\n".
   */
  private void setCommentText() {
    StringBuilder str = new StringBuilder();
    if (!TextUtils.isEmpty(mOrder.getComment())) {
      str.append(mOrder.getComment());
      str.append("\n");
    }
    Place from = mOrder.getFrom();
    if (from != null && !TextUtils.isEmpty(from.getComment())) {
      str.append(from.getComment());
      str.append("\n");
    }
    Place to = mOrder.getTo();
    if (to != null && !TextUtils.isEmpty(to.getComment())) {
      str.append(to.getComment());
      str.append("\n");
    }
    Typeface RobotoCondensedLightItalic = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-LightItalic.ttf");
    // The spans cover the whole joined text, trailing newline included, in condensed light italic.
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new CustomTypefaceSpan("Roboto", RobotoCondensedLightItalic), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mCommentTextTextView.setText(spannable);
  }


  /**
   * Builds the class line as the label, a space and the lowercased category name, then picks a
   * model name and picture from the rate type.
   */
  public void setCategory() {
    Typeface RobotoCondensedLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
    Typeface RobotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

    String firstWord = getString(R.string.classLabel);
    String secondWord = mOrder.getCategory().getName();

    Spannable spannable = new SpannableString(firstWord + " " + secondWord.toLowerCase());
    // With a 5-character label, the light span covers 0 to 5 and the regular span covers 5 to the
    // end.
    spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // The second span covers the separating space plus the category name
    spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), firstWord.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    mClassTextView.setText(spannable);

    // The model typeface is set before the switch, so a rate type with no case here keeps the
    // layout's model text and picture but in bold slab.
    Typeface RobotoSlabBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
    mModelTextView.setTypeface(RobotoSlabBold);

    Rate.RateType type = mOrder.getCategory().getRateType();
    // Only the four rate types listed here change the model text and picture; there is no default
    // branch.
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
    }
  }

  public Order getOrder() {
    return mOrder;
  }

  /**
   * Only stores the reference; views change on the next updateUI, which runs from onResume.
   */
  public void setOrder(Order order) {
    mOrder = order;
  }
}
