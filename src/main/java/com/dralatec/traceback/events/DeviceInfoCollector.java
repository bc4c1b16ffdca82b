/*
 * Fills an event's JSON with the session id and account name from SessionSettings. Optionally it
 * adds package info, the OS version, device model and maker, the screen metrics cached by
 * DeviceInfo, and the battery level. When the caller passes an object, values are put into it and
 * that same instance is returned; otherwise a new one is made.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device, app and session part of each event.
 */
class DeviceInfoCollector {
    // JSON keys of the device part. Their values are hidden strings that are not part of this code.
    static String KEY_SESSION_ID;
    static String KEY_ACCOUNT_NAME;
    static String KEY_OS_VERSION;
    static String KEY_DEVICE_MODEL;
    static String KEY_DEVICE_MANUFACTURER;
    static String KEY_SCREEN_WIDTH;
    static String KEY_SCREEN_HEIGHT;
    static String KEY_SCREEN_DENSITY;
    static String KEY_BATTERY_LEVEL;

    private Context context;
    private SessionSettings settings;

    DeviceInfoCollector(Context context, SessionSettings settings) {
        // The application context is kept, so the collector does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.settings = settings;
    }

    public JSONObject collectDeviceData(JSONObject eventJson, boolean includeDetails,
                                        boolean includeHistory, boolean includeBatteryUsage) throws JSONException {
        return collectDeviceData(eventJson, context, includeDetails, includeBatteryUsage);
    }

    final JSONObject collectDeviceData(JSONObject eventJson, Context context, boolean includeDetails,
                                       boolean includeBatteryUsage) throws JSONException {
        JSONObject json = eventJson != null ? eventJson : new JSONObject();
        // JSONObject.put with a null value removes the key, so a missing session id or account
        // name leaves no entry rather than a null.
        json.put(KEY_SESSION_ID, settings.getSessionId());
        json.put(KEY_ACCOUNT_NAME, settings.getAccountName());
        if (includeDetails) {
            AppInfo.addPackageInfo(context, json);
            json.put(KEY_OS_VERSION, Build.VERSION.RELEASE);
            json.put(KEY_DEVICE_MODEL, Build.MODEL);
            json.put(KEY_DEVICE_MANUFACTURER, Build.MANUFACTURER);
            // These are whatever DeviceInfo last cached, or zero if no activity has updated it
            // yet.
            json.put(KEY_SCREEN_WIDTH, DeviceInfo.getScreenWidth());
            json.put(KEY_SCREEN_HEIGHT, DeviceInfo.getScreenHeight());
            json.put(KEY_SCREEN_DENSITY, DeviceInfo.getScreenDensity());
        }
        if (includeBatteryUsage) {
            // Registering a null receiver for the sticky battery intent returns its last broadcast
            // without subscribing. null means none is available, and then no level is added.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Missing extras read as -1, and a zero scale would divide by zero, so both skip
                // the level. Integer division gives a whole percentage. Example: level 37 of scale
                // 50 gives 37 * 100 / 50 = 74.
                if (level >= 0 && scale > 0) {
                    json.put(KEY_BATTERY_LEVEL, level * 100 / scale);
                }
            }
        }
        return json;
    }
}
