/*
 * Shows the update alert from strings carried in one Intent argument. newInstance stores the
 * Intent under HOLDER, and onCreateDialog reads the title, message, button labels and app id from
 * its extras, leaving out each part whose extra is null. The update button opens a market link
 * when Google Play services is available and a web link otherwise. When no cancel label is given,
 * onCreateDialog sets mWithoutCancelButton, and onResume then installs a back-key handler that
 * finishes the host activity.
 */
package ru.allavia.appupdater;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class UpdateDialogFragment extends DialogFragment {

    public static final String TAG = "UpdateDialogFragment";

    public static final String HOLDER = "holder";

    /**
     * Written in onCreateDialog and read in onResume, which the framework calls later, so the
     * back-key handler sees the value for the current arguments.
     */
    private boolean mWithoutCancelButton = false;

    /**
     * The Intent travels in the fragment arguments, which the framework keeps when it re-creates
     * the fragment.
     */
    public static DialogFragment newInstance(Intent intent) {
        UpdateDialogFragment frag = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(HOLDER, intent);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The dialog already exists at this point, so getDialog is set. Touches outside the dialog
        // then leave it open.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWithoutCancelButton) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean processed = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // A back press sends ACTION_DOWN and then ACTION_UP. Both events are
                        // consumed, so the dialog never cancels itself, and only the up event
                        // finishes the activity.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            getActivity().finish();
                        }
                        processed = true;
                    }
                    return processed;
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Intent intent = getArguments().getParcelable(HOLDER);
        String title = intent.getStringExtra(Constants.TITLE);
        String message = intent.getStringExtra(Constants.MESSAGE);
        String update_button_title = intent.getStringExtra(Constants.UPDATE_BUTTON_TITLE);
        String cancel_button_title = intent.getStringExtra(Constants.CANCEL_BUTTON_TITLE);
        final String new_version_app_id = intent.getStringExtra(Constants.NEW_VERSION_APP_ID);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (title != null) {
            dialog.setTitle(title);
        }
        if (message != null) {
            dialog.setMessage(message);
        }
        if (update_button_title != null) {
            dialog.setPositiveButton(update_button_title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

                    // A SUCCESS result from Play services picks the market link; any other result
                    // picks the web link.
                    int linkResId = resultCode == ConnectionResult.SUCCESS ? R.string.app_market_link : R.string.app_web_link;

                    // Falls back to this app's own package name when the server sent no app id.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(linkResId, new_version_app_id != null ? new_version_app_id : getActivity().getPackageName())));
                    startActivity(i);
                }
            });
        }

        if (cancel_button_title != null) {
            mWithoutCancelButton = false;
            dialog.setNegativeButton(cancel_button_title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        } else {
            // With no cancel label there is no negative button, and the back key then closes the
            // whole activity.
            mWithoutCancelButton = true;
        }

        return dialog.create();
    }

}
