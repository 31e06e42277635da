/*
 * Callback the host activity implements to receive dialog ids and chosen commands.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.Intent;

public interface AlertDialogFragmentAction {

    public void onChoose(int id, int command);

    public void onChooseWithCommand(int id, int command, Intent intent);
}
