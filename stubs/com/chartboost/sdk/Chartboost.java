// Stand-in for the Chartboost ad SDK (an ad service, not rebuilt): it has no ad to serve, so a cache
// reports didFailToLoadInterstitial with NO_AD_FOUND and hasInterstitial answers false.
// getSDKVersion answers the fixed version 7.0.0: the traceback SDK's ConnectorManager compares it with the
// Chartboost connector's min and max SDK versions, which TracebackChartboost states as SDK_MIN_SUPPORTED_VERSION
// (6.4.0) and SDK_MAX_SUPPORTED_VERSION (7.3.1); 7.0.0 lies inside those bounds. startWithAppId sets the static instance that the traceback SDK's ChartboostAdListener reads
// by reflection (a static field of type Chartboost), and getDelegate returns the delegate last set.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static final String SDK_VERSION = "7.0.0";
    private static ChartboostDelegate delegate;
    private static Chartboost instance;

    /** Mediation information type; the stand-in holds none. */
    public static class CBMediation {
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.d(TAG, "startWithAppId " + appId);
        if (instance == null) instance = new Chartboost();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static ChartboostDelegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(ChartboostDelegate newDelegate) {
        delegate = newDelegate;
    }

    public static void cacheInterstitial(final String location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return false;
    }

    public static void showInterstitial(String location) {
        Log.d(TAG, "showInterstitial " + location + ": no ad");
    }

    public static void onCreate(Activity activity) { Log.d(TAG, "onCreate"); }
    public static void onStart(Activity activity) { Log.d(TAG, "onStart"); }
    public static void onResume(Activity activity) { Log.d(TAG, "onResume"); }
    public static void onPause(Activity activity) { Log.d(TAG, "onPause"); }
    public static void onStop(Activity activity) { Log.d(TAG, "onStop"); }
    public static void onDestroy(Activity activity) { Log.d(TAG, "onDestroy"); }
}
