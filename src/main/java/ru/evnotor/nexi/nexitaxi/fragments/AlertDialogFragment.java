/*
 * Shows a warning dialog chosen by an integer id kept in the fragment arguments, and reports
 * button presses and cancellations to the host activity through AlertDialogFragmentAction. The
 * newInstance factories store the id, and optionally an Intent under "holder". Both onCreateDialog
 * and onCancel read these back to pick the message, the buttons and the (id, command) pair they
 * report. The listener is set from the activity in onAttach and cleared in onDetach, so every
 * callback checks it for null. Any id without its own case gets a generic error dialog whose text
 * depends on the Intent's "command" extra.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;

import ru.evnotor.nexi.nexitaxi.R;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Command reported by onCancel for ids that have no cancel case of their own, when the dialog
     * is dismissed by back or an outside touch.
     */
    public static final int CANCEL = -1;
    /**
     * Host activity seen as the callback interface; null before attach and after detach, which is
     * why every click handler tests it first.
     */
    private AlertDialogFragmentAction mActionListener;

    /**
     * Stores no Intent, so getParcelable("holder") later returns null. Ids that read extras from
     * the Intent, such as 14, need the two-argument factory.
     */
    public static DialogFragment newInstance(int id) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The Intent travels in the arguments Bundle, so it is still there when the fragment is
     * recreated and is passed to onChooseWithCommand by ids 9, 10 and 14.
     */
    public static DialogFragment newInstance(int id, Intent intent) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putParcelable("holder", intent);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity != null) {
            // The cast throws ClassCastException if the host activity does not implement
            // AlertDialogFragmentAction.
            mActionListener = (AlertDialogFragmentAction) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mActionListener = null;
        super.onDetach();
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        final int id = getArguments().getInt("id");
        final Intent intent = getArguments().getParcelable("holder");

        // For ids 9 and 12, cancelling sends exactly what the OK button sends (command 0), so
        // backing out acts like confirming. Every other id, including 10, 14 and 15, reports
        // CANCEL (-1) through onChoose, without the Intent.
        switch (id) {
            case 9:

                if (mActionListener != null) {
                    mActionListener.onChooseWithCommand(9, 0, intent);
                }
                break;

            case 12:

                if (mActionListener != null) {
                    mActionListener.onChoose(12, 0);
                }
                break;

            default:

                if (mActionListener != null) {
                    mActionListener.onChoose(id, CANCEL);
                }
                break;
        }

        // The listener has already been told by the time the superclass handles the cancel.
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LinearLayout main = new LinearLayout(getActivity());
        main.setOrientation(LinearLayout.VERTICAL);
        AlertDialog alertDialog = null;
        final int id = getArguments().getInt("id");
        final Intent intent = getArguments().getParcelable("holder");
        switch (id) {

            // The only button is the negative "settings" one. It dismisses the dialog and then
            // reports (-10, 0), while cancelling reports (-10, -1) through the default branch of
            // onCancel.
            case -10:

                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.no_internet_warning)
                        .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();

                                if (mActionListener != null) {
                                    mActionListener.onChoose(-10, 0);
                                }
                            }
                        })
                        .setCancelable(true).create();
                break;

            // OK dismisses the dialog and reports (-11, 0); cancelling reports (-11, -1).
            case -11:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.PLACE_ORDER_ERROR)
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();

                                if (mActionListener != null) {
                                    mActionListener.onChoose(-11, 0);
                                }
                            }
                        })
                        .setCancelable(true).create();
                break;

            // OK forwards the stored Intent with command 0. Because onCancel sends the same call
            // for id 9, the listener gets (9, 0, intent) whether the user confirms or cancels.
            case 9:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.DRIVER_NOT_FOUND))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (mActionListener != null) {
                                    mActionListener.onChooseWithCommand(9, 0, intent);
                                }
                            }
                        }).create();
                break;

            // Yes reports command 0 and No reports command 1, both with the Intent. Cancelling
            // reports onChoose(10, -1) with no Intent, so a listener must handle all three
            // outcomes.
            case 10:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.CANCEL_ORDER_CONFIRMATION))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (mActionListener != null) {
                                    mActionListener.onChooseWithCommand(10, 0, intent);
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mActionListener != null) {
                                    mActionListener.onChooseWithCommand(10, 1, intent);
                                }
                            }
                        }).create();
                break;

            case 11:

                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.CANCEL_ORDER_ERROR) + " " + getString(R.string.NEXI_PHONE_NUMBER))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (mActionListener != null) {
                                    mActionListener.onChoose(11, 0);
                                }
                            }
                        }).create();
                break;

            // OK reports (13, 0); cancelling reports (13, -1) through onCancel.
            case 13:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.GEOCODER_FAILED))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (mActionListener != null) {
                                    mActionListener.onChoose(13, 0);
                                }
                            }
                        }).create();
                break;

            // OK reports (12, 0), and onCancel sends the same pair.
            case 12:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.ORDER_NOT_FOUND_ERROR))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (mActionListener != null) {
                                    mActionListener.onChoose(12, 0);
                                }
                            }
                        }).create();
                break;

            case 14:
                // Fills three format arguments in order: the Intent's "number" extra, its "date"
                // extra and the plain phone number. This dereferences the Intent, so the dialog
                // must have been built with newInstance(id, intent).
                final String message = getString(R.string.FUTURE_ORDER_IS_READY, intent.getStringExtra("number"), intent.getStringExtra("date"), getString(R.string.NEXI_PHONE_NUMBER_CLEAN));
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(message)
                        .setPositiveButton(R.string.CONTINUE, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mActionListener != null) {
                                    mActionListener.onChooseWithCommand(14, 0, intent);
                                }
                            }
                        })
                        .setNegativeButton(R.string.TO_CANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mActionListener != null) {
                                    mActionListener.onChooseWithCommand(14, 1, intent);
                                }
                            }
                        }).create();
                break;

            case 15:
                // Both buttons report id 15, with command 0 for OK and 1 for call; dismissing
                // reports (15, -1).
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.CHILD_SEAT_TEST_CASE, getString(R.string.NEXI_PHONE_NUMBER_CLEAN)))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mActionListener != null) {
                                    mActionListener.onChoose(15, 0);
                                }
                            }
                        })
                        .setNegativeButton(R.string.call, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mActionListener != null) {
                                    mActionListener.onChoose(15, 1);
                                }
                            }
                        })
                        .create();

                break;

            default:

                // -115 marks "no error code" and is kept when there is no Intent or it lacks a
                // "command" extra.
                int errorCode = -115;

                if (intent != null) {
                    errorCode = intent.getIntExtra("command", -115);
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning);

                //transformation to final variable!
                final int finalErrorCode = errorCode;

                // With a code such as 503, the message is error_by formatted with 503. With -115
                // it is the generic message instead.
                final String msg = errorCode != -115 ? getString(R.string.error_by, errorCode) : getString(R.string.MINDLESS_ERROR_MESSAGE);

                alertDialog = builder.setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mActionListener != null) {
                                    // Reports the error code as the id, or 1000 when there is
                                    // none, always with command 1. For example, an Intent with
                                    // command 503 gives onChoose(503, 1), and no Intent gives
                                    // onChoose(1000, 1). Cancelling skips this and reports the
                                    // fragment's own id with CANCEL.
                                    mActionListener.onChoose(finalErrorCode != -115 ? finalErrorCode : 1000, 1);
                                }
                            }
                        }).create();
                break;
        }

        // Every case assigns alertDialog, so the switch always returns a built dialog.
        return alertDialog;
    }
}
