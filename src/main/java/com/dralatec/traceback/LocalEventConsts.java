/*
 * Holds public, static, non-final String fields that this class never assigns, so each reads as
 * null until a value is stored in it. They fall into activity and app lifecycle events,
 * integration ad events, ad and browser events, event data keys and remote config keys.
 */
package com.dralatec.traceback;

/**
 * Names of the local events and of the event data keys used by the connectors. The SDK keeps their
 * values as hidden strings; they are not set here.
 */
public class LocalEventConsts {

    /**
     * Named after the Android activity lifecycle callbacks, from created to destroyed.
     */
    public static String EVENT_ACTIVITY_CREATED;
    public static String EVENT_ACTIVITY_STARTED;
    public static String EVENT_ACTIVITY_RESUMED;
    public static String EVENT_ACTIVITY_PAUSED;
    public static String EVENT_ACTIVITY_STOPPED;
    public static String EVENT_ACTIVITY_SAVE_INSTANCE_STATE;
    public static String EVENT_ACTIVITY_DESTROYED;
    public static String EVENT_APP_TO_BACKGROUND;
    public static String EVENT_APP_TO_FOREGROUND;
    public static String EVENT_ACT_RESUMED;
    public static String EVENT_ACT_PAUSED;

    /**
     * These names and the two after them match in wording seven of the eight IAdListener
     * callbacks; onAdClickedFromJs has none of its own.
     */
    public static String EVENT_INTG_AD_DISPLAYED;
    public static String EVENT_INTG_AD_DISPLAYED_EXTRA;
    public static String EVENT_INTG_AD_CLICKED;
    public static String EVENT_INTG_AD_CLOSED;
    public static String EVENT_INTG_WEBVIEW_ATTACHED;
    public static String EVENT_CUSTOM;
    public static String EVENT_WEB_CHROME_CLIENT;

    public static String EVENT_AD_DISPLAYED;
    public static String EVENT_AD_CLICKED;
    public static String EVENT_AD_CLOSED;
    public static String EVENT_IMP_EXTRA;
    public static String EVENT_CLICK_EXTRA;
    public static String EVENT_VIDEO_COMPLETED;
    public static String EVENT_START_DISPLAY_TIMER;
    public static String EVENT_BROWSER_DISPLAYED;
    public static String EVENT_BROWSER_CLICKED;
    public static String EVENT_BROWSER_CLOSED;

    public static String EVENT_KEY_INTEGRATION;
    public static String EVENT_KEY_IV;
    public static String EVENT_KEY_SIV;
    /**
     * Advertising sends its enums in event data by int code, so a value under the type keys is an
     * ordinal, such as 2 for a banner ad.
     */
    public static String EVENT_KEY_AD_TYPE;
    public static String EVENT_KEY_AD_HASH;
    public static String EVENT_KEY_AD_PACKAGE;
    public static String EVENT_KEY_ADVERTISER_ID;
    public static String EVENT_KEY_ADVERTISER_ID_TYPE;
    public static String EVENT_KEY_ADVERTISER_ID_SOURCE;
    public static String EVENT_KEY_CLICK_SOURCE;
    public static String EVENT_KEY_CLICK_URL;
    public static String EVENT_KEY_DESTINATION_URL;
    public static String EVENT_KEY_FINAL_URL;
    public static String EVENT_KEY_WCC_PARAMS;
    public static String EVENT_KEY_WCC_METHOD_NAME;
    public static String EVENT_KEY_WCC_MESSAGE;
    public static String WCC_METHOD_ON_JS_PROMPT;

    /**
     * Keys of remote config sections rather than of event data.
     */
    public static String REMOTE_CONF_REGEX_KEY;
    public static String REMOTE_CONF_QUERY_PARAMS_KEY;
    public static String REMOTE_CONF_KEY_KEYS;
}
