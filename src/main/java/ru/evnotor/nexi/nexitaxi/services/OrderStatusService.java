/*
 * Refreshes the server status of locally stored active orders when the service is started with
 * UPDATE_ORDERS_STATUSES. It writes the status, comment and sum back to the database. It raises a
 * notification when an order is finished or no driver was found. The order list is read on a
 * worker thread, but each status request and each response is posted to a Handler created in
 * onCreate. A per-order notified flag, saved right after a notification is sent, keeps each order
 * from notifying twice.
 */
package ru.evnotor.nexi.nexitaxi.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.allavia.rostaxiclient.RosTaxi;
import com.allavia.rostaxiclient.RosTaxiOrderStatus;
import com.allavia.rostaxiclient.RosTaxiOrderStatusResponse;
import com.allavia.rostaxiclient.listeners.RosTaxiOrderStatusListener;

import java.util.ArrayList;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.activities.BillActivity;
import ru.evnotor.nexi.nexitaxi.activities.MainActivity;
import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;

public class OrderStatusService extends Service {

    public final static String UPDATE_ORDERS_STATUSES_ACTION = "UPDATE_ORDERS_STATUSES";
    /**
     * The ids are fixed, so a new notification of the same kind replaces the one already shown. At
     * most one bill notification and one no-driver notification are visible at a time.
     */
    private final static int NO_DRIVER_NOTIFICATION_ID = 1030;
    public static final int BILL_NOTIFICATION_ID = 1050;
    private NotificationManager mNotificationManager;
    /**
     * runOnUiThread posts to this handler. It is set in onCreate, which the lifecycle runs before
     * onStartCommand.
     */
    private Handler handler;

    public OrderStatusService() {

    }

    @Override
    public void onCreate() {
        // Service.onCreate runs on the main thread, so this Handler is bound to the main looper.
        handler = new Handler();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; in that case nothing is
        // refreshed.
        if (intent != null) {
            final String action = intent.getAction();
            if (UPDATE_ORDERS_STATUSES_ACTION.equals(action)) {
                updateOrders();
            }
        }

        // The base class supplies the default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only by start intents.
        return null;
    }

    /**
     * Nothing waits for this thread to finish. A second start while a refresh is running starts
     * another thread, and each run sends one request per order.
     */
    private void updateOrders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = NexiApplication.getDB();
                // The orders are a snapshot taken at the start of the run. Their notified flags
                // are read from it and are not re-read after each response.
                ArrayList <Order> orders = dbOpenHelper.fetchActualOrders(db);
                for (final Order order : orders) {
                    LogUtil.Log(order.toString());
                    // Each request is posted to the main thread rather than sent from the worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RosTaxi rosTaxi = NexiApplication.getRosTaxi();
                            rosTaxi.getOrderStatusById(order.getOrderId(), new RosTaxiOrderStatusListener() {
                                @Override
                                public void onStatusSuccess(final RosTaxiOrderStatusResponse response) {
                                    // The response is posted again so that database writes and
                                    // notifications run on the handler's thread, whatever thread
                                    // the client uses for callbacks.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (response != null) {

                                                // Status, comment and sum are written for every
                                                // response, before deciding whether to notify.
                                                updateStatus(order.getOrderId(), response.getStatus());
                                                updateComment(order.getOrderId(), response.getComment());
                                                updateSum(order.getOrderId(), response.getSum());

                                                RosTaxiOrderStatus status = response.getStatus();
                                                // Only these two statuses notify, and only if the
                                                // order's fetched notified flag is false. For
                                                // example, an order fetched with notified=false and
                                                // status finished notifies and is then marked, so
                                                // the next run skips it.
                                                if (status == RosTaxiOrderStatus.DKRosTaxiOrderStatusFinished && !order.getNotified()) {
                                                    sendNotification(getApplicationContext(), order.getOrderId(), order.getDeadline(), response.getSum());
                                                    updateNotified(order.getOrderId(), true);
                                                } else if (status == RosTaxiOrderStatus.DKRosTaxiOrderStatusDriverNotFoundByTimeout && !order.getNotified()) {
                                                    sendNotification(getApplicationContext(), order.getDeadline());
                                                    updateNotified(order.getOrderId(), true);
                                                }

                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int statusCode) {
                                    // Failures are only logged. The order keeps its stored status
                                    // and is requested again on the next start.
                                    LogUtil.Loge("Order id " + order.getOrderId() + "statusCode: " + statusCode);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    private void sendNotification(Context context, String orderId, String deadline, double sum) {

        // The deadline and sum are filled into the ORDER_READY format string.
        String msg = getString(R.string.ORDER_READY, deadline, sum);

        // The manager is looked up on first use and cached in the field for later calls.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent resultIntent = new Intent(context, BillActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // BillActivity receives the order id under the "order_id" extra.
        resultIntent.putExtra("order_id", orderId);
        // Extras do not tell PendingIntents apart, so with request code 0 each bill intent matches
        // the previous one. FLAG_CANCEL_CURRENT drops the old one so the new order_id is delivered
        // instead of a stale one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder mBuilder;
        mBuilder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.nexi_np)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentText(msg)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mBuilder.setContentIntent(resultPendingIntent);
        // Builder.build() and BigTextStyle exist only from Jelly Bean on. Older releases use
        // getNotification() and show only the single-line text.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setStyle(new Notification.BigTextStyle()
                    .bigText(msg));
            mNotificationManager.notify(BILL_NOTIFICATION_ID, mBuilder.build());
        } else {
            mNotificationManager.notify(BILL_NOTIFICATION_ID, mBuilder.getNotification());
        }
    }

    /**
     * Opens MainActivity without naming the order. Unlike the bill notification, it is tinted
     * orange on Lollipop and later, where setColor exists.
     */
    private void sendNotification(Context context, String deadline) {
        String msg = getString(R.string.DRIVER_FOR_ORDER_NOT_FOUND, deadline);

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder mBuilder;
        mBuilder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.nexi_np)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentText(msg)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorOrange));
        }
        mBuilder.setContentIntent(resultPendingIntent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setStyle(new Notification.BigTextStyle()
                    .bigText(msg));
            mNotificationManager.notify(NO_DRIVER_NOTIFICATION_ID, mBuilder.build());
        } else {
            mNotificationManager.notify(NO_DRIVER_NOTIFICATION_ID, mBuilder.getNotification());
        }
    }

    private void updateNotified(String orderId, boolean notified) {
        SQLiteDatabase db = NexiApplication.getDB();
        // The flag is stored as 1 or 0.
        long result = dbOpenHelper.updateNotified(db, orderId, notified ? 1 : 0);
        // A result of zero or less, such as when no row matches orderId, is only logged.
        if (result <= 0) {
            LogUtil.Loge("Error adding to db: orders");
        }
    }

    private void updateStatus(String orderId, RosTaxiOrderStatus status) {
        SQLiteDatabase db = NexiApplication.getDB();
        long result = dbOpenHelper.updateStatus(db, orderId, status.getValue());
        if (result <= 0) {
            LogUtil.Loge("Error adding to db: orders");
        }
    }

    private void updateComment(String orderId, String comment) {
        SQLiteDatabase db = NexiApplication.getDB();
        long result = dbOpenHelper.updateComment(db, orderId, comment);
        if (result <= 0) {
            LogUtil.Loge("Error adding to db: orders");
        }
    }

    private void updateSum(String orderId, double sum) {
        SQLiteDatabase db = NexiApplication.getDB();
        long result = dbOpenHelper.updateSum(db, orderId, sum);
        if (result <= 0) {
            LogUtil.Loge("Error adding to db: orders");
        }
    }

    /**
     * Despite its name, this posts to the service's Handler, which runs on the main thread because
     * it was created in onCreate.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }
}
