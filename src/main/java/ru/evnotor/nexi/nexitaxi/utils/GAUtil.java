/*
 * Sends Google Analytics screen views and events through the application's default tracker. The
 * string constants below are the screen names, event categories, actions and labels. Before each
 * hit, every tracking method attaches the stored profile id as the user id when one exists. It
 * also sets the app version to the package's version code.
 */
package ru.evnotor.nexi.nexitaxi.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.evnotor.nexi.nexitaxi.NexiApplication;

/**
 * Has only static members, so callers use it without creating instances.
 */
public abstract class GAUtil {

    //EVENT CATEGORIES
    public static final String AUTHORIZE_SCREEN = "Экран регистрации";
    public static final String MAIN_SCREEN = "Главный экран";
    public static final String ORDER_SCREEN = "Экран заказа";
    public static final String PROFILE_SCREEN = "Экран профиля";
    public static final String ORDER_HISTORY_SCREEN = "Экран истории заказа";
    public static final String ORDER_PARAMS_SCREEN = "Экран параметров заказа";
    public static final String FAVORITE_ADDRESS_SCREEN = "Экран ввода любимого адреса";
    public static final String ADDRESS_SEARCH_SCREEN = "Экран поиска адреса";
    public static final String CANCEL_ORDER_SCREEN = "Экран отмены заказа";
    public static final String BILL_SCREEN = "Экран чека";

    //EVENT ACTIONS
    public static final String AUTHORIZE_EVENT = "Авторизация";
    public static final String CANCEL_ORDER_EVENT = "Отменен заказ";
    public static final String CANCEL_PRELIMINARY_ORDER_EVENT = "Отменен предварительный заказ";
    public static final String CALL_FOR_CHILD_SEAT_EVENT = "Звонок о детском кресле";
    public static final String CANCELLED_ORDER_COMMENT_EVENT = "Комментарий к отмененному заказу";
    public static final String PLACE_ORDER_EVENT = "Размещен заказ";
    public static final String PLACE_PRELIMINARY_ORDER_EVENT = "Размещен предварительный заказ";

    //EVENT LABELS
    public static final String SUCCESS_EVENT = "Успех";
    /**
     * These labels go to the four-argument trackGAEvent.
     */
    public static final String ERROR_EVENT = "Неудача";

    /**
     * The screen name is set on the tracker itself, so it also stays attached to later hits from
     * the same tracker.
     */
    public static void trackGAScreen(Context context, String screenName) {
        Tracker mTracker = NexiApplication.getDefaultTracker();
        mTracker.setScreenName(screenName);
        final String profileId = NexiApplication.getActiveProfile().getProfileId(context);
        // "&uid" is the Analytics user-id field. With no stored profile id, the field is left as
        // it was.
        if (!TextUtils.isEmpty(profileId))
            mTracker.set("&uid", profileId);
        // The version code is sent as a string, so 42 becomes "42". It is "0" if the package info
        // cannot be read.
        mTracker.setAppVersion(String.valueOf(getVersionCode(context)));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends only a category and an action, with no label or value.
     */
    public static void trackGAEvent(Context context, String eventCategory, String eventAction) {
        Tracker mTracker = NexiApplication.getDefaultTracker();
        final String profileId = NexiApplication.getActiveProfile().getProfileId(context);
        if (!TextUtils.isEmpty(profileId))
            mTracker.set("&uid", profileId);
        mTracker.setAppVersion(String.valueOf(getVersionCode(context)));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventAction)
                .build());
    }

    /**
     * Same as the three-argument form, plus a label such as SUCCESS_EVENT or ERROR_EVENT.
     */
    public static void trackGAEvent(Context context, String eventCategory, String eventAction, String eventLabel) {
        Tracker mTracker = NexiApplication.getDefaultTracker();
        final String profileId = NexiApplication.getActiveProfile().getProfileId(context);
        if (!TextUtils.isEmpty(profileId))
            mTracker.set("&uid", profileId);
        mTracker.setAppVersion(String.valueOf(getVersionCode(context)));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventAction)
                .setLabel(eventLabel)
                .build());
    }

    /**
     * Reads the versionCode of this app's own package. If the lookup throws NameNotFoundException,
     * the stack trace is printed and 0 is returned.
     */
    public static int getVersionCode(Context context) {
        int code = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

}
