package com.dralatec.traceback.events;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dralatec.traceback.IActivityAdListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad shown in an activity of its own: it follows that activity's lifecycle, reports the ad's
 * web view as displayed and the ad as closed, and forwards the lifecycle to its callback.
 */
final class ActivityAd implements AppStateListener {
    // Config and event keys, and the Bundle key of the shown flag. Their values are hidden strings
    // that are not part of this code.
    static String KEY_ACTIVITY_CLASS;
    static String KEY_CLOSE_ON_FINISH;
    static String KEY_AD_KEY;
    private static String KEY_SHOWN;

    private String adKey;
    private JSONObject adConfig;
    private IActivityAdListener listener;
    private ActivityAdCallback callback = new ActivityAdCallback();
    private WebView adView;
    private boolean resumed;
    private boolean shown;
    private boolean restored;
    private boolean stateSaved;

    ActivityAd(String adKey, JSONObject adConfig) {
        update(adKey, adConfig);
        LifecycleTracker.getInstance().addListener(this);
    }

    final void update(String adKey, JSONObject adConfig) {
        this.adKey = adKey;
        this.adConfig = adConfig;
    }

    final void setListener(IActivityAdListener listener) {
        this.listener = listener;
    }

    final void setCallback(ActivityAdCallback callback) {
        this.callback = callback;
    }

    final void applyKey(String adKey) {
        this.adKey = adKey;
    }

    private JSONObject createEventJson() {
        JSONObject data = new JSONObject();
        try {
            data.put(KEY_AD_KEY, adKey);
        } catch (JSONException ignored) {
        }
        return data;
    }

    /** Reports the ad's web view in the activity as displayed. */
    final void show(Activity activity, WebView webView) {
        adView = webView;
        shown = true;
        listener.onAdDisplayed(createEventJson(), webView, activity);
    }

    /** Reports the ad as closed. */
    final void remove(Activity activity) {
        shown = false;
        listener.onAdClosed(createEventJson(), adView, activity);
        adView = null;
    }

    // Pieces run by ActivityAd$1…$9

    static boolean access$6900(ActivityAd ad) {
        return ad.stateSaved;
    }

    static boolean access$7000(ActivityAd ad) {
        return ad.restored;
    }

    static boolean access$7100(ActivityAd ad, boolean resumed) {
        return ad.resumed = resumed;
    }

    static boolean access$7200(ActivityAd ad) {
        return ad.adConfig.optBoolean(KEY_CLOSE_ON_FINISH);
    }

    static boolean access$7300(ActivityAd ad, boolean shown) {
        return ad.shown = shown;
    }

    static boolean access$7400(ActivityAd ad) {
        return ad.shown;
    }

    static boolean access$7500(ActivityAd ad, boolean restored) {
        return ad.restored = restored;
    }

    static String access$7600() {
        return KEY_SHOWN;
    }

    static void access$7700(ActivityAd ad) {
        ad.adView = null;
    }

    static boolean access$7800(ActivityAd ad, boolean stateSaved) {
        return ad.stateSaved = stateSaved;
    }

    static boolean access$7900(ActivityAd ad, Activity activity) {
        return activity.getClass().getName().equals(ad.adConfig.optString(KEY_ACTIVITY_CLASS));
    }

    static ActivityAdCallback access$8000(ActivityAd ad) {
        return ad.callback;
    }

    /** @return the first web view of the activity, or null */
    static WebView access$8100(Activity activity) {
        List<WebView> webViews = new ArrayList<WebView>();
        ViewFinder.findViews(activity, WebView.class, false, new ArrayList<Integer>(), webViews);
        return webViews.isEmpty() ? null : webViews.get(0);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ThreadPoster.runOnMainThread(new ActivityAd$1(this, activity, savedInstanceState));
    }

    @Override
    public final void onAppSentToBackground(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityAd$2(this, activity));
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityAd$3(this, activity));
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityAd$4(this, activity));
    }

    @Override
    public final void onAppReturnedToForeground(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityAd$5(this, activity));
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityAd$6(this, activity));
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityAd$7(this, activity));
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityAd$8(this, activity));
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ThreadPoster.runOnMainThread(new ActivityAd$9(this, activity, outState));
    }
}
