/*
 * Shows the feedback screen for one cancelled order. The order id arrives in the launching intent,
 * or in the saved state after recreation, and the order is reloaded from the local database on
 * every resume. Its deadline is shown as a separate date and time. The user picks one reason from
 * a three-column grid; picking OtherReason swaps the grid for a free-text field, and the back key
 * swaps it back. Each pick or edit recomputes whether Send is enabled and fills the shared comment
 * field, which onSend posts as feedback for the order.
 */
package ru.evnotor.nexi.nexitaxi.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavia.rostaxiclient.RosTaxi;
import com.allavia.rostaxiclient.listeners.RosTaxiCancelOrderListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.adapters.CancelOrderAdapter;
import ru.evnotor.nexi.nexitaxi.adapters.SelectableAdapter;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragmentAction;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class CancelOrderActivity extends BaseActivity implements AlertDialogFragmentAction,
        SelectableAdapter.OnItemClickListener
{
    /**
     * Key of the order to load. It survives recreation through onSaveInstanceState under
     * "order_id" and is read back in onCreate.
     */
    private String orderId;
    /**
     * Reloaded from the database on each onResume. It is null when no stored order matches
     * orderId, and in that case the screen stays hidden behind dialog 12.
     */
    private Order mOrder;

    private CancelOrderAdapter mAdapter;

    private TextView mDateTimeTextView;
    private TextView mDateTextView;
    private TextView mTimeTextView;
    private TextView mReasonTextView;
    private TextView mDescTextView;
    private RecyclerView mReasonRecyclerView;
    private TextView mOtherTextView;
    private EditText mOtherEditText;
    private ImageView mOtherImageView;

    private Button mSendButton;
    private Button mSkipButton;
    private ProgressBar mButtonsProgressBar;

    private LinearLayout mOtherLinearLayout;

    /**
     * Text sent with the feedback: the string resource of the picked reason, or the typed text
     * when OtherReason is used. It stays null until one of these happens.
     */
    private String comment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_order);

        mDateTimeTextView = findViewById(R.id.dateTimeTextView);
        mDateTextView = findViewById(R.id.dateTextView);
        mTimeTextView = findViewById(R.id.timeTextView);
        mReasonTextView = findViewById(R.id.reasonTextView);

        // Created before the Send button is set up, so the setSendButtonEnabled call below sees a
        // non-null adapter and enables Send only if an item is already selected.
        mAdapter = new CancelOrderAdapter(CancelOrderActivity.this);

        mReasonRecyclerView = findViewById(R.id.reasonRecyclerView);
        mReasonRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mReasonRecyclerView.setAdapter(mAdapter);

        mDescTextView = findViewById(R.id.descTextView);

        mSendButton = findViewById(R.id.sendButton);
        // Any reason other than OtherReason can be passed at this point; OtherReason would read
        // mOtherEditText, which is not assigned until further down.
        setSendButtonEnabled(Order.CancelOrderReasons.SizeOfCancelOrderReasons);
        mSkipButton = findViewById(R.id.skipButton);
        mOtherTextView = findViewById(R.id.otherTextView);

        // Loaded from assets on each call; only the Other header uses this face.
        Typeface RobotoCondensedLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");

        String header = getString(R.string.other);
        Spannable spannableString = new SpannableString(header);
        int color = ContextCompat.getColor(this, R.color.colorAccent);
        // The colour span and the typeface span both cover the whole header, so the entire label
        // is accent-coloured and light-condensed.
        spannableString.setSpan(new ForegroundColorSpan(color), 0, header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mOtherTextView.setText(spannableString);

        mOtherImageView = findViewById(R.id.otherImageView);
        // SRC_IN keeps the icon's shape but replaces its colour with the accent, matching the
        // header text.
        mOtherImageView.setColorFilter(
                color, PorterDuff.Mode.SRC_IN);

        mOtherEditText = findViewById(R.id.otherEditText);
        mOtherEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit re-checks Send. With OtherReason, Send is enabled only while the
                // field holds at least one character.
                setSendButtonEnabled(Order.CancelOrderReasons.OtherReason);
                // The typed text replaces any comment stored by an earlier grid pick.
                comment = s.toString();
            }
        });

        mOtherLinearLayout = findViewById(R.id.otherLinearLayout);

        mButtonsProgressBar = findViewById(R.id.buttonsProgressBar);

        // A fresh start takes the id from the intent extras; after recreation it comes from the
        // bundle written in onSaveInstanceState.
        if(savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            if(extras != null)
            {
                setOrderId(extras.getString("order_id"));
            }
        }
        else
        {
            setOrderId(savedInstanceState.getString("order_id"));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        GAUtil.trackGAScreen(this,
                "\u042d\u043a\u0440\u0430\u043d \u043e\u0442\u043c\u0435\u043d\u044b \u0437\u0430\u043a\u0430\u0437\u0430");

        // An empty id and an id with no stored order both end the same way: the root is hidden and
        // dialog 12 is shown. Its button 0 leads to MainActivity through onChoose.
        if(!TextUtils.isEmpty(orderId))
        {
            final SQLiteDatabase db = NexiApplication.getDB();
            // The order is fetched on every resume, not once in onCreate, so the screen reflects
            // the stored order each time it comes back to the front.
            mOrder = dbOpenHelper.fetchOrder(db, this.orderId);
            if(mOrder == null)
            {
                findViewById(R.id.root).setVisibility(View.INVISIBLE);
                showDialogById(12);
                LogUtil.Loge(getString(R.string.ORDER_NOT_FOUND_ERROR));
            }
            else
            {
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

    /**
     * Back first closes the OtherReason text panel and shows the grid again. It leaves the screen
     * only when that panel is not showing. Only the first selected position is checked, and any
     * typed comment is kept.
     */
    @Override
    public void onBackPressed()
    {
        final List<Integer> selectedItemPositions = mAdapter.getSelectedItems();
        if(selectedItemPositions.size() > 0)
        {
            CancelOrderAdapter.OrderParams orderParams = mAdapter.getItem(selectedItemPositions.get(0));
            if(orderParams.getParam() == Order.CancelOrderReasons.OtherReason && mOtherLinearLayout.getVisibility() == View.VISIBLE)
            {
                mOtherLinearLayout.setVisibility(View.INVISIBLE);
                mReasonRecyclerView.setVisibility(View.VISIBLE);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("order_id", orderId);
    }

    private void setSendButtonEnabled(final Order.CancelOrderReasons reason)
    {
        // Base rule: Send is enabled only while the adapter has a selection.
        if(mAdapter != null)
        {
            mSendButton.setEnabled(mAdapter.getSelectedItemCount() > 0);
        }
        else
        {
            mSendButton.setEnabled(false);
        }

        if(reason != null)
        {
            // OtherReason overrides the base rule: the typed text alone decides. An empty field
            // disables Send even while the item is selected.
            if(reason == Order.CancelOrderReasons.OtherReason)
            {
                mSendButton.setEnabled(
                        !TextUtils.isEmpty(mOtherEditText.getText().toString()) );
            }
        }
    }

    private void updateUI()
    {
        setupDateTime();
        // setDate and setTime share one try block. A deadline that fails to parse leaves both
        // fields unset, while the two headers below are still drawn.
        try
        {
            setDate();
            setTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            LogUtil.Loge(e);
        }
        setupReason();
        setupDescReason();
    }

    private void setupDateTime()
    {
        Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        String str = getString(R.string.DATE_AND_TIME_HEADER);
        Spannable boldSpannableString = new SpannableString(str);
        boldSpannableString.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        boldSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),
                R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mDateTimeTextView.setText(boldSpannableString);
    }

    /**
     * Parses the stored deadline with a Russian-locale pattern (day, full month name, year, a
     * literal character, 24-hour time) and reprints only the date as dd.MM.yyyy, so day 5 prints
     * as 05. Both formats use GMT+03:00, so the printed values match the stored ones whatever the
     * device time zone. Throws ParseException when the deadline does not match the input pattern.
     */
    private void setDate() throws ParseException
    {
        Locale locale = new Locale("ru", "RU");
        SimpleDateFormat inputFormat = new SimpleDateFormat("d MMMM yyyy \u0432 HH:mm", locale);
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        Date dtDeadline = inputFormat.parse(mOrder.getDeadline());
        SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy", locale);
        sd.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        String formattedDate = sd.format(dtDeadline);

        Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        Spannable lightSpannableString = new SpannableString(formattedDate);
        lightSpannableString.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, formattedDate.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lightSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),
                R.color.gray)), 0, formattedDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mDateTextView.setText(lightSpannableString);
    }

    /**
     * Does the same parse as setDate but prints only HH:mm; 9 hours 5 minutes prints as 09:05. It
     * fails on the same inputs setDate does.
     */
    private void setTime() throws ParseException
    {
        Locale locale = new Locale("ru", "RU");
        SimpleDateFormat inputFormat = new SimpleDateFormat("d MMMM yyyy \u0432 HH:mm", locale);
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        Date dtDeadline = inputFormat.parse(mOrder.getDeadline());
        SimpleDateFormat sd = new SimpleDateFormat("HH:mm", locale);
        sd.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        String formattedDate = sd.format(dtDeadline);

        Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        Spannable lightSpannableString = new SpannableString(formattedDate);
        lightSpannableString.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, formattedDate.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lightSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),
                R.color.gray)), 0, formattedDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTimeTextView.setText(lightSpannableString);
    }


    /**
     * Bold grey header above the reason grid, styled the same way as the date-and-time header.
     */
    private void setupReason()
    {
        Typeface RobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        String str = getString(R.string.REASON_CANCEL_ORDER_HEADER);
        Spannable boldSpannableString = new SpannableString(str);
        boldSpannableString.setSpan(new CustomTypefaceSpan("Roboto", RobotoBold), 0, str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        boldSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),
                R.color.gray)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mReasonTextView.setText(boldSpannableString);
    }

    /**
     * Light grey hint line under the reason header.
     */
    private void setupDescReason()
    {
        Typeface RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        String sDescReason = getString(R.string.choose_reason);

        Spannable lightSpannableString = new SpannableString(sDescReason);
        lightSpannableString.setSpan(new CustomTypefaceSpan("Roboto", RobotoLight), 0, sDescReason.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lightSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),
                R.color.gray)), 0, sDescReason.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mDescTextView.setText(lightSpannableString);
    }

    public String getOrderId()
    {
        return orderId;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }


    public Order getOrder()
    {
        return mOrder;
    }

    public void setOrder(Order order)
    {
        this.mOrder = order;
    }

    /**
     * Only dialog 12, shown when the order is missing, is handled here. Only its button 0
     * navigates away; other buttons leave the hidden screen as it is.
     */
    @Override
    public void onChoose(int dlgId, int btnId)
    {
        switch(dlgId)
        {
            case 12:
                if(btnId == 0)
                {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes this screen and everything under
                    // it, so back from MainActivity cannot return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onChooseWithCommand(int dlgId, int btnId, Intent command)
    {

    }

    /**
     * Leaves without sending any feedback, navigating the same way as a completed send.
     */
    public void onSkip(View v)
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void onSend(View v)
    {
        // Locks the text field, hides both buttons and shows the progress bar, so Send and Skip
        // cannot be pressed again while the request is pending.
        mOtherEditText.setEnabled(false);
        mSendButton.setVisibility(View.INVISIBLE);
        mSkipButton.setVisibility(View.INVISIBLE);
        mReasonRecyclerView.setEnabled(false);
        mButtonsProgressBar.setVisibility(View.VISIBLE);

        // The event carries the current comment, which is the reason string or the typed text.
        GAUtil.trackGAEvent(this,
                "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439 \u043a \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043d\u043e\u043c\u0443 \u0437\u0430\u043a\u0430\u0437\u0443",
                this.comment);

        RosTaxi rosTaxi = NexiApplication.getRosTaxi();
        // Success and failure both end the same way, with MainActivity in a cleared task; the
        // failure status code is not used.
        rosTaxi.postFeedbackForOrderById(this.orderId, this.comment, 0, new RosTaxiCancelOrderListener()
        {
            @Override
            public void onStatusSuccess()
            {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode)
            {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Recomputes Send for the clicked reason. OtherReason opens the text panel, and the comment
     * then comes from the typed text. Any other reason stores its fixed string resource as the
     * comment.
     */
    @Override
    public boolean onListItemClick(int position)
    {
        CancelOrderAdapter.OrderParams orderParams = mAdapter.getItem(position);
        setSendButtonEnabled(orderParams.getParam());
        if(orderParams.getParam() == Order.CancelOrderReasons.OtherReason)
        {
            mOtherLinearLayout.setVisibility(View.VISIBLE);
            mReasonRecyclerView.setVisibility(View.INVISIBLE);
        }
        else
        {
            switch(orderParams.getParam())
            {
                case OrderAccidentally:
                    this.comment = getString(R.string.order_accidentally);
                    break;
                case OrderHasError:
                    this.comment = getString(R.string.order_has_error);
                    break;
                case TooLongToWait:
                    this.comment = getString(R.string.too_long_to_wait);
                    break;
                case DoNotLikeDriver:
                    this.comment = getString(R.string.do_not_like_driver);
                    break;
                case DriverCancelled:
                    this.comment = getString(R.string.driver_cancelled);
                    break;
                case WillGoLater:
                    this.comment = getString(R.string.go_later);
                    break;
                case TooExpensive:
                    this.comment = getString(R.string.expensive);
                    break;
                case GetAnotherCab:
                    this.comment = getString(R.string.get_another_cab);
                    break;
                case OtherReason:
                    this.comment = getString(R.string.other);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onListItemLongClick(int position)
    {

    }
}
