package ru.evnotor.nexi.nexitaxi.activities;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.util.HashSet;
import java.util.Set;

import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragment;

/**
 * Shows AlertDialogFragment dialogs by id. Network callbacks and fragment lifecycle calls use this
 * too, so the dialog is added on the UI thread, allowing state loss, without waiting; a dialog
 * with the same id that is showing or about to show is kept and no second one is added.
 */
public class BaseActivity extends AppCompatActivity {

    private final Set<String> pendingDialogs = new HashSet<>();

    public void showDialogById(int id) {
        showDialog(id, AlertDialogFragment.newInstance(id));
    }

    public void showDialogById(int id, Intent holder) {
        showDialog(id, AlertDialogFragment.newInstance(id, holder));
    }

    private void showDialog(final int id, final DialogFragment dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                final String tag = "AlertDialogFragment" + id;
                if (isFinishing() || fragmentManager.isDestroyed() || fragmentManager.findFragmentByTag(tag) != null
                        || !pendingDialogs.add(tag))
                    return;
                fragmentManager.beginTransaction().add(dialog, tag).runOnCommit(new Runnable() {
                    @Override
                    public void run() {
                        pendingDialogs.remove(tag);
                    }
                }).commitAllowingStateLoss();
            }
        });
    }
}
