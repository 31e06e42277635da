/*
 * Callbacks reporting whether an update check finished or failed, with code.
 */
package ru.allavia.appupdater;

public interface UpdateListener {

    void onUpdateFinished();

    void onUpdateError(String code);
}
