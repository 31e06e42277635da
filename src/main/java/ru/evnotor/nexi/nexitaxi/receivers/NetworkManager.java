/*
 * Handles connectivity broadcasts by checking whether an active network is connected. It relays
 * that result to in-app listeners through a local broadcast. When the device is offline and the
 * app is visible, it opens NoInternetActivity.
 */
package ru.evnotor.nexi.nexitaxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.activities.NoInternetActivity;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;

public class NetworkManager extends BroadcastReceiver
{

    public static final String UPDATE_NETWORK_STATE = "update_network_state";
    public static final String NETWORK_STATE = "network_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean networkState = isInternetConnectionAvailable(context);
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The broadcast goes out on every change, connected or not. Listeners read the boolean
        // under NETWORK_STATE.
        Intent actIntent = new Intent(UPDATE_NETWORK_STATE);
        actIntent.putExtra(NETWORK_STATE, networkState);
        mLocalBroadcastManager.sendBroadcast(actIntent);
        if (!networkState && NexiApplication.isAppVisible()) {
            Intent act = new Intent(context, NoInternetActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(act);
        }
    }

    /**
     * Any exception while querying the connectivity service is logged and reported as no
     * connection. That result can also open the offline screen.
     */
    private boolean isInternetConnectionAvailable(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            // A null active network means no network is up.
            return info != null && info.isConnected();
        } catch (Exception e) {
            LogUtil.Loge(e);
        }
        return false;
    }

}
