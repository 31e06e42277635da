/*
 * Shared string constants for the updater: the service base address, which an updater.url system
 * property overrides when set, request paths, the codes carried in response_code, reply field
 * names, and the names and fixed values of the headers and query parameters sent with each
 * request.
 */
package ru.allavia.appupdater;

public class Constants {
    /**
     * Connection url address.
     */
    public static final String UPDATER_URL = System.getProperty("updater.url", "http://api.app-updater.example/v2");

    /*
     * Test URLs
     */
    public static final String UPDATE_URL = "/update";
    /**
     * Paths relative to UPDATER_URL, like UPDATE_URL; get appends whichever path it is handed to
     * the base address.
     */
    public static final String UPDATE_TEST_URL = "/update/tc2";
    public static final String UPDATE_NONE_TEST_URL = "/update/tc1";
    public static final String UPDATE_OBLIGATORY_TEST_URL = "/update/tc3";
    public static final String UPDATE_WO_TITLE_TEST_URL = "/update/tc4";
    public static final String UPDATE_WO_MESSAGE_TEST_URL = "/update/tc5";

    /**
     * Also sent as the HTTP User-Agent by getHttpParams.
     */
    public static final String TAG = "ru.allavia.appupdater";

    /*
     * Message response codes
     */

    /**
     * Operation performed successfully.
     */
    public static final String SUCCESS_CODE = "OK";
    /**
     * Client-side error.
     */
    public static final String RESPONSE_ERROR = "response_error";
    /**
     * Server answered with a 5xx status.
     */
    public static final String CONNECTION_FAILED_ERROR = "con_failed";

    /**
     * Set by get when the server answers 404; the reply body is then ignored.
     */
    public static final String URL_NOT_FOUND_ERROR = "url_not_found";

    /**
     * Used when a 200 or 400 body lacks response_code and for statuses get does not map. The
     * handler also uses it when no response object arrived.
     */
    public static final String UNKNOWN_ERROR_CODE = "unknown";

    /*
     * JSON keys
     */
    public static final String RESPONSE_CODE = "response_code";
    /**
     * Keys of the reply: response_code and update sit at the top, new_version_app_id and alert sit
     * inside update, and the rest sit inside alert. The same names serve as Intent extra keys for
     * the dialog.
     */
    public static final String NEW_VERSION_APP_ID = "new_version_app_id";
    public static final String UPDATE = "update";
    public static final String ALERT = "alert";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String UPDATE_BUTTON_TITLE = "update_button_title";
    public static final String CANCEL_BUTTON_TITLE = "cancel_button_title";


    /**
     * Matched case-insensitively by nullize, which turns this text into a real null.
     */
    public static final String NULL = "null";

    /*
     * Custom headers names
     */
    public static final String X_CLIENT_VERSION_HEADER = "X-Client-Version";
    /**
     * The device and Android version headers take Build values at run time, so they have no value
     * constants.
     */
    public static final String X_CLIENT_BUILD_HEADER = "X-Client-Build";
    public static final String X_CLIENT_DEVICE_HEADER = "X-Client-Device";
    public static final String X_CLIENT_PLATFORM_HEADER = "X-Client-Platform";
    public static final String X_ANDROID_VERSION_HEADER = "X-Android-Version";

    /*
     * Custom headers values
     */
    public static final String X_CLIENT_VERSION_VALUE = "1.0";
    public static final String X_CLIENT_BUILD_VALUE = "1";
    public static final String X_CLIENT_PLATFORM_VALUE = "ANDROID";

    /*
     * Request parameters names
     */
    public static final String PLATFORM_CODE_PARAM = "platform_code";
    /**
     * getUpdate fills these; get URL-encodes the values but not the names.
     */
    public static final String APP_ID_PARAM = "app_id";
    public static final String APP_VERSION_PARAM = "app_version";
    public static final String APP_BUILD_PARAM = "app_build";
    public static final String LANG_CODE_PARAM = "lang_code";

    /*
     * Request parameters values
     */
    public static final String PLATFORM_CODE_VALUE = "ANDROID";
}
