package ru.evnotor.nexi.nexitaxi.activities;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import ru.evnotor.nexi.nexitaxi.fragments.AlertDialogFragment;

/**
 * Shows AlertDialogFragment dialogs by id. Network callbacks call this too, so the dialog is added
 * on the UI thread and allowing state loss; a dialog with the same id already showing is kept and
 * no second one is added.
 */
public class BaseActivity extends AppCompatActivity {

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
                String tag = "AlertDialogFragment" + id;
                if (isFinishing() || fragmentManager.isDestroyed() || fragmentManager.findFragmentByTag(tag) != null)
                    return;
                fragmentManager.beginTransaction().add(dialog, tag).commitNowAllowingStateLoss();
            }
        });
    }
}
