/*
 * Holds the last screen width, height and density read from an activity's resources, which
 * DeviceInfoCollector puts into events. Every accessor is synchronized on the class, so readers
 * never see a half-updated set; before the first update all three are zero.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Caches the screen metrics of the current activity.
 */
final class DeviceInfo {
    private static int screenWidth;
    private static int screenHeight;
    private static float screenDensity;

    static synchronized void updateScreenMetrics(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
    }

    static synchronized int getScreenWidth() {
        return screenWidth;
    }

    static synchronized int getScreenHeight() {
        return screenHeight;
    }

    static synchronized float getScreenDensity() {
        return screenDensity;
    }
}
