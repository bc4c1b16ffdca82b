package com.dralatec.traceback.events;

/**
 * JSON keys and values of the web view tracker's events. The values are hidden strings that are
 * not part of this code.
 */
final class TrackerParams {
    static String KEY_STRIPPED;
    static String KEY_VISIBLE;
    static String KEY_URL;
    static String KEY_CLICK_TYPE;
    static String KEY_ORIGINAL_URL;
    static String KEY_MAIN_FRAME;
    static String KEY_MESSAGE;
    static String KEY_MESSAGE_TYPE;
    static String MESSAGE_TYPE_JS;
    static String KEY_CHROME_MESSAGE;
}
