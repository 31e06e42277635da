/*
 * Runs the phone-number login screen: the user types a number, the fragment sends it to the
 * RosTaxi client, and on a successful login stores the returned profile ID and closes the hosting
 * activity with a result. The screen's mode is the State held in userState, which updateView reads
 * to pick hints, titles and the button label, and onClick reads to pick which sign-up path to run.
 * Both click paths call signUpByPhone and hand the login callbacks the same handling: parse the
 * JSON, save the profile ID, then finish on the UI thread. The order and request code come from
 * AuthorizeActivity in onActivityCreated and are passed back in the result Intent.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allavia.rostaxiclient.RegistrationResponseBody;
import com.allavia.rostaxiclient.RosTaxi;
import com.allavia.rostaxiclient.listeners.RosTaxiAuthorizationListener;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.activities.AuthorizeActivity;
import ru.evnotor.nexi.nexitaxi.activities.ProfileActivity;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.utils.GAUtil;
import ru.evnotor.nexi.nexitaxi.utils.PhoneNumberUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.evnotor.nexi.nexitaxi.views.TextDrawable;

/**
 * The fragment is its own click listener for the next button, so every press, and every IME next
 * or done action, ends up in onClick.
 */
public class AuthorizeFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys that onSaveInstanceState writes and onCreateView reads, so the entered number
     * and the screen mode survive recreation.
     */
    private static final String USER_STATE = "user_state";
    private static final String PHONE_NUMBER = "phone_number";
    /**
     * Copied from the host activity in onActivityCreated and not saved to the bundle; when
     * non-null it is returned as the "orderparam" extra, and when null a login opens
     * ProfileActivity instead.
     */
    private Order mOrder;
    /**
     * Copied from the host activity and echoed back as the "request_code" extra so the caller can
     * tell which request this result answers.
     */
    private int requestCode;

    /**
     * Screen mode: SMS switches the screen to code entry, Unknown is the only mode in which typed
     * text is reformatted as a phone number, and every mode other than SMS shows the phone-entry
     * screen.
     */
    public enum State {
        Unknown,
        Ready,
        SMS,
        InOrder
    }

    private TextView mTitleTextView;
    private TextView mHelpTextView;
    private EditText mEnterEditText;
    private Button mNextButton;
    private TextView mAgreementTextView;
    private ProgressBar mProgressBar;
    /**
     * Read by updateView, onClick and the text watcher; it starts as Unknown on a fresh view and
     * becomes Ready after a successful login.
     */
    private State userState;
    /**
     * Cleaned phone number taken from the field on the phone-entry click; the SMS-mode click sends
     * this stored value, not the field's text.
     */
    private String mPhoneNumber;

    public AuthorizeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorize, container, false);
        mTitleTextView = view.findViewById(R.id.titleTextView);
        mHelpTextView = view.findViewById(R.id.helpTextView);
        mNextButton = view.findViewById(R.id.nextButton);
        mNextButton.setOnClickListener(AuthorizeFragment.this);
        mEnterEditText = view.findViewById(R.id.enterEditText);
        // Each Typeface.createFromAsset call loads the font file again; the same happens in
        // setTitle, setHelp and setAgreement on every updateView.
        Typeface typeLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Light.ttf");
        mEnterEditText.setTypeface(typeLight);
        Typeface typeBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Bold.ttf");
        // Bold bracket glyphs drawn as left and right compound drawables, so the entry field is
        // framed by "[" and "]" without those characters being part of its text.
        TextDrawable left = new TextDrawable(getContext());
        left.setText("[");
        left.setTypeface(typeBold);
        left.setTextSize(50);
        left.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        TextDrawable right = new TextDrawable(getContext());
        right.setText("]");
        right.setTypeface(typeBold);
        right.setTextSize(50);
        right.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        mEnterEditText.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
        // The watcher reformats the number and toggles the button on each edit, so it must be
        // attached before any text is set.
        mEnterEditText.addTextChangedListener(mTextChanged);
        mEnterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Empty text is ignored here so the keyboard action cannot submit a blank field;
                // otherwise it runs the same onClick path as tapping the button.
                if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) && mEnterEditText.getText().length() > 0) {
                    mNextButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        mAgreementTextView = view.findViewById(R.id.agreementTextView);
        mProgressBar = view.findViewById(R.id.progressBar);
        if (savedInstanceState != null) {
            mPhoneNumber = savedInstanceState.getString(PHONE_NUMBER);
            // State.valueOf rebuilds the enum from the name that onSaveInstanceState wrote with
            // toString(), so the saved string must exactly match one constant, for example "SMS".
            userState = State.valueOf(savedInstanceState.getString(USER_STATE));
        } else {
            // A fresh view always starts in phone-entry mode.
            userState = State.Unknown;
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PHONE_NUMBER, mPhoneNumber);
        // userState must be non-null here; onCreateView assigns it on both paths, so it is set
        // once a view has been created.
        outState.putString(USER_STATE, userState.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be AuthorizeActivity; any other host throws
        // ClassCastException here.
        AuthorizeActivity activity = (AuthorizeActivity) getActivity();
        if (activity != null) {
            setOrder(activity.getOrder());
            setRequestCode(activity.getRequestCode());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplying the view on every resume makes a restored SMS or Unknown mode show its
        // matching hint, title and button text.
        updateView();
    }

    private void updateView() {
        // This check only needs one character, while the text watcher needs 12 or more, so the
        // button can be enabled on resume with a short number still in the field.
        mNextButton.setEnabled(mEnterEditText.getText().length() > 0);
        setAgreement(getString(R.string.AGREEMENT_TEXT), getString(R.string.AGREEMENT_LINK));
        switch (getUserState()) {
            case SMS: {
                // Code-entry layout: the DONE action, the confirmation texts, and the agreement
                // hidden because it only applies to the phone step.
                mEnterEditText.setHint("***");
                mEnterEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                setTitle(getString(R.string.CONFIRMATION));
                setHelp(getString(R.string.CONFIRMATION_HELP));
                mAgreementTextView.setVisibility(View.GONE);
                mNextButton.setText(R.string.done);
            }
            break;
            default: {
                // Phone-entry layout for every state other than SMS, with the "+7" hint and the
                // NEXT action.
                mEnterEditText.setHint("+7");
                mEnterEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                setTitle(getString(R.string.AUTORIZATION));
                setHelp(getString(R.string.AUTORIZATION_HELP));
                mAgreementTextView.setVisibility(View.VISIBLE);
                mNextButton.setText(R.string.next);
            }
        }
    }

    private void setTitle(String title) {
        Typeface RobotoCondensedLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf");
        Spannable spannable = new SpannableString(title);
        // Both spans cover the whole title, from 0 to its length, so the font and accent colour
        // apply to every character.
        spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorAccent)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitleTextView.setText(spannable);
    }

    private void setHelp(String title) {
        Typeface RobotoSlabRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Regular.ttf");
        Spannable spannable = new SpannableString(title);
        spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mHelpTextView.setText(spannable);
    }

    private void setAgreement(String title, String link) {
        Typeface RobotoSlabRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoSlab-Regular.ttf");
        // The text is title, one space, then link; the spans leave the space unstyled. For a title
        // "Agree" and a link "Terms" the text is "Agree Terms", the title spans cover 0..5 and the
        // link spans cover 6..11.
        Spannable spannable = new SpannableString(title + " " + link);
        spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorAccent)), title.length() + 1, title.length() + 1 + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), title.length() + 1, title.length() + 1 + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAgreementTextView.setText(spannable);
    }

    @Override
    public void onClick(View v) {
        // The current mode chooses the action: in SMS mode the stored number is sent again; in any
        // other mode the number is read from the field first.
        switch (getUserState()) {
            case SMS: {
                // The field is locked and the button swapped for the spinner until a callback
                // answers; only onFailure puts them back, because a successful login finishes the
                // activity.
                mEnterEditText.clearFocus();
                mEnterEditText.setEnabled(false);
                mNextButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);

                RosTaxi rosTaxi = NexiApplication.getRosTaxi();
                rosTaxi.signUpByPhone(mPhoneNumber, new RosTaxiAuthorizationListener() {
                    @Override
                    public void onSmsResponseSuccess() {
                    }

                    @Override
                    public void onLoginSuccess(String jsonUserData) {
                        // The JSON must carry an id field; registrationResponseBody is
                        // dereferenced with no null check, so an empty response body would throw
                        // here.
                        Gson gson = new GsonBuilder().create();
                        RegistrationResponseBody registrationResponseBody = gson.fromJson(jsonUserData, RegistrationResponseBody.class);
                        final String profileID = registrationResponseBody.getId();

                        GAUtil.trackGAEvent(getContext(), "Авторизация", "Успех");

                        // The profile ID is stored and the mode set to Ready before the UI work is
                        // posted, so they are already updated when the activity finishes.
                        NexiApplication.getActiveProfile().setProfileId(getContext(), profileID);
                        setUserState(State.Ready);
                        // Posting to the progress bar's message queue runs the Intent and finish
                        // work on the UI thread, whatever thread delivered the callback.
                        mProgressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("request_code", getRequestCode());
                                // With an order the caller receives it back in the result; without
                                // one ProfileActivity is started first, and the activity still
                                // finishes with RESULT_OK.
                                if (getOrder() != null) {
                                    intent.putExtra("orderparam", getOrder());
                                } else {
                                    Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                                    startActivity(profileIntent);
                                }

                                // getActivity() can be null if the fragment was detached before
                                // the posted task ran; then no result is set and nothing finishes.
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    activity.setResult(FragmentActivity.RESULT_OK, intent);
                                    activity.finish();

                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        GAUtil.trackGAEvent(getContext(), "Авторизация", "Неудача");
                        // The failure status code is not used; every failure gets the same toast
                        // and a cleared, re-enabled field.
                        mProgressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                mEnterEditText.setEnabled(true);
                                mNextButton.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                mEnterEditText.setText("");
                                Toast.makeText(getContext(), R.string.MINDLESS_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                });
            }
            break;
            default: {
                // The cleaned number is saved in mPhoneNumber before the field is cleared below,
                // so the request and any later SMS-mode click use it.
                mPhoneNumber = PhoneNumberUtil.cleanPhoneNumber(mEnterEditText.getText().toString());

                mEnterEditText.clearFocus();
                mEnterEditText.setEnabled(false);
                mNextButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);

                RosTaxi rosTaxi = NexiApplication.getRosTaxi();
                // The field is reset and re-enabled and the spinner hidden before the request is
                // sent, so this path does not leave the spinner showing while waiting.
                mEnterEditText.setText("");
                mEnterEditText.setEnabled(true);
                mEnterEditText.requestFocus();
                mNextButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                // userState is unchanged at this point, so updateView redraws the same phone-entry
                // layout.
                updateView();

                // Same callbacks as the SMS branch: success saves the profile and finishes with
                // the order or opens the profile screen; failure restores the field and shows an
                // error toast.
                rosTaxi.signUpByPhone(mPhoneNumber, new RosTaxiAuthorizationListener() {
                    @Override
                    public void onSmsResponseSuccess() {
                    }

                    @Override
                    public void onLoginSuccess(String jsonUserData) {
                        Gson gson = new GsonBuilder().create();
                        RegistrationResponseBody registrationResponseBody = gson.fromJson(jsonUserData, RegistrationResponseBody.class);
                        final String profileID = registrationResponseBody.getId();
                        GAUtil.trackGAEvent(getContext(), "Авторизация", "Успех");

                        NexiApplication.getActiveProfile().setProfileId(getContext(), profileID);
                        setUserState(State.Ready);
                        mProgressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("request_code", getRequestCode());
                                if (getOrder() != null) {
                                    intent.putExtra("orderparam", getOrder());
                                } else {
                                    Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                                    startActivity(profileIntent);
                                }

                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    activity.setResult(FragmentActivity.RESULT_OK, intent);
                                    activity.finish();

                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        GAUtil.trackGAEvent(getContext(), "Авторизация", "Неудача");
                        mProgressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                mEnterEditText.setEnabled(true);
                                mNextButton.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                mEnterEditText.setText("");
                                Toast.makeText(getContext(), R.string.MINDLESS_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                });
            }
            break;
        }
    }

    /**
     * Handles every edit to the entry field: it enables the button by length and, in Unknown mode,
     * formats the text as a phone number.
     */
    private TextWatcher mTextChanged = new TextWatcher() {
        // Set only while afterTextChanged runs, so the edit made by formatPhoneNumber does not
        // trigger another round of formatting.
        private boolean isInAfterTextChanged;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button turns on only once the text has 12 or more characters, in every mode,
            // counting the characters the formatter adds.
            mNextButton.setEnabled(s.length() > 11);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Guard against re-entry: formatting the phone number edits the text again
            if (!isInAfterTextChanged) {
                isInAfterTextChanged = true;
                // Only Unknown mode formats the text, so typed input in Ready or SMS mode is left
                // unchanged.
                if (getUserState() ==  State.Unknown) {
                    PhoneNumberUtil.formatPhoneNumber(s);
                }
                isInAfterTextChanged = false;
            }
        }
    };

    public Order getOrder() {
        return mOrder;
    }

    public void setOrder(Order order) {
        this.mOrder = order;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns whatever mode was last set; it stays null until onCreateView has run.
     */
    public State getUserState() {
        return userState;
    }

    public void setUserState(State userState) {
        this.userState = userState;
    }
}
