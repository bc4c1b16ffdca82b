/*
 * Follows one ad activity, picked out by the class name in the ad's config, through its lifecycle,
 * and reports its ad to the listener as displayed and closed. Each AppStateListener call from
 * LifecycleTracker is wrapped in a SafeRunnable and given to ThreadPoster.runOnMainThread. That
 * runnable ignores other activities, forwards the event to the callback and updates the shared
 * flags. A resume shows the ad's first web view. A finishing stop or destroy closes the ad when
 * the config asks. The shown flag is carried through the saved Bundle, so a recreated activity
 * reports the ad again on its next resume.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.SafeRunnable;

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

    /**
     * Key and config of the ad. update and applyKey may replace them at any time. The runnables
     * read the config on each event, so a change applies from the next event on.
     */
    private String adKey;
    private JSONObject adConfig;
    /**
     * Must be set before the ad activity resumes, since show and remove call it without a null
     * check.
     */
    private IActivityAdListener listener;
    /**
     * Starts as a no-op callback, so the runnables can forward events before setCallback is
     * called.
     */
    private ActivityAdCallback callback = new ActivityAdCallback();
    /**
     * The web view last reported as displayed. remove hands it to onAdClosed and then clears it.
     */
    private WebView adView;
    private boolean resumed;
    /**
     * True between show and remove. It is written to the saved Bundle under KEY_SHOWN so it
     * survives recreation of the activity.
     */
    private boolean shown;
    /**
     * Set when the activity is created from saved state. It lets the next resume report the ad
     * again even though shown came back true.
     */
    private boolean restored;
    /**
     * Set after onSaveInstanceState and cleared on resume. While it is set, a finishing stop does
     * not close the ad.
     */
    private boolean stateSaved;

    /**
     * Registers with LifecycleTracker at once, so events can arrive before setListener or
     * setCallback has been called.
     */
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

    /**
     * put throws JSONException for a null key. The exception is dropped, which leaves an empty
     * object.
     */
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
        // Stored before the listener call, so a later remove hands the same view to onAdClosed.
        adView = webView;
        shown = true;
        listener.onAdDisplayed(createEventJson(), webView, activity);
    }

    /** Reports the ad as closed. */
    final void remove(Activity activity) {
        shown = false;
        listener.onAdClosed(createEventJson(), adView, activity);
        // Cleared only after the listener has received the view.
        adView = null;
    }

    static boolean closesOnFinish(ActivityAd ad) {
        // A missing key gives false, so such an ad never closes on finish.
        return ad.adConfig.optBoolean(KEY_CLOSE_ON_FINISH);
    }

    static boolean isAdActivity(ActivityAd ad, Activity activity) {
        // Exact match of the activity's fully qualified runtime class name, so subclasses and
        // other activities are ignored.
        return activity.getClass().getName().equals(ad.adConfig.optString(KEY_ACTIVITY_CLASS));
    }

    /** @return the first web view of the activity, or null */
    static WebView findFirstWebView(Activity activity) {
        List<WebView> webViews = new ArrayList<WebView>();
        ViewFinder.findViews(activity, WebView.class, false, new ArrayList<Integer>(), webViews);
        // Only the first WebView found is used. This is null when the activity has none, and show
        // passes that null on to the listener.
        return webViews.isEmpty() ? null : webViews.get(0);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every lifecycle callback below goes through ThreadPoster.runOnMainThread in the same
        // way. Handling therefore happens on the main thread, and a throwable there is reported by
        // SafeRunnable instead of reaching the lifecycle dispatch.
        ThreadPoster.runOnMainThread(new ActivityCreatedRunnable(this, activity, savedInstanceState));
    }

    @Override
    public final void onAppSentToBackground(Activity activity) {
        ThreadPoster.runOnMainThread(new AppSentToBackgroundRunnable(this, activity));
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityStartedRunnable(this, activity));
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityResumedRunnable(this, activity));
    }

    @Override
    public final void onAppReturnedToForeground(Activity activity) {
        ThreadPoster.runOnMainThread(new AppReturnedToForegroundRunnable(this, activity));
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityPausedRunnable(this, activity));
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityDestroyedRunnable(this, activity));
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        ThreadPoster.runOnMainThread(new ActivityStoppedRunnable(this, activity));
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ThreadPoster.runOnMainThread(new SaveInstanceStateRunnable(this, activity, outState));
    }

    private static final class ActivityCreatedRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;
        private Bundle savedInstanceState;

        ActivityCreatedRunnable(ActivityAd activityAd, Activity activity, Bundle savedInstanceState) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
            this.savedInstanceState = savedInstanceState;
        }

        @Override
        public final void safeRun() {
            // A new activity instance starts with no view and not resumed. With saved state, shown
            // comes from the Bundle, which gives false if the key is absent, and restored is set.
            // Example: rotation while the ad is shown saves true, so the new instance reads
            // shown=true and restored=true. On resume, (!shown || restored) is then true and the
            // ad is shown on the new web view.
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onActivityCreated(activity, savedInstanceState);
                activityAd.adView = null;
                activityAd.resumed = false;
                if (savedInstanceState != null) {
                    activityAd.shown = savedInstanceState.getBoolean(KEY_SHOWN);
                    if (activityAd.shown) {
                        activityAd.resumed = true;
                    }
                    activityAd.restored = true;
                    return;
                }
                // Without saved state the activity is fresh, so the ad counts as not shown yet.
                activityAd.shown = false;
            }
        }
    }

    private static final class AppSentToBackgroundRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;

        AppSentToBackgroundRunnable(ActivityAd activityAd, Activity activity) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
        }

        @Override
        public final void safeRun() {
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onAppSentToBackground(activity);
            }
        }
    }

    private static final class ActivityStartedRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;

        ActivityStartedRunnable(ActivityAd activityAd, Activity activity) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
        }

        @Override
        public final void safeRun() {
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onActivityStarted(activity);
            }
        }
    }

    private static final class ActivityResumedRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;

        ActivityResumedRunnable(ActivityAd activityAd, Activity activity) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
        }

        @Override
        public final void safeRun() {
            // Shows the ad on the first resume of an instance and on the first resume after a
            // restore, never for a finishing activity. Example: the first resume has shown=false,
            // so show runs. After a pause, the next resume has shown=true and restored=false, so
            // nothing is reported again.
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onActivityResumed(activity);
                activityAd.stateSaved = false;
                activityAd.resumed = true;
                if ((!activityAd.shown || activityAd.restored) && !activity.isFinishing()) {
                    activityAd.show(activity, findFirstWebView(activity));
                }
                // Cleared on every resume, so only the first resume after a restore shows the ad
                // again.
                activityAd.restored = false;
            }
        }
    }

    private static final class AppReturnedToForegroundRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;

        AppReturnedToForegroundRunnable(ActivityAd activityAd, Activity activity) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
        }

        @Override
        public final void safeRun() {
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onAppReturnedToForeground(activity);
            }
        }
    }

    private static final class ActivityPausedRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;

        ActivityPausedRunnable(ActivityAd activityAd, Activity activity) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
        }

        @Override
        public final void safeRun() {
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onActivityPaused(activity);
            }
        }
    }

    private static final class ActivityDestroyedRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;

        ActivityDestroyedRunnable(ActivityAd activityAd, Activity activity) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
        }

        @Override
        public final void safeRun() {
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onActivityDestroyed(activity);
                // Closes only an ad that is still shown. This way a close already done on a
                // finishing stop is not repeated here.
                if (closesOnFinish(activityAd) && activityAd.shown && activity.isFinishing()) {
                    activityAd.remove(activity);
                }
            }
        }
    }

    private static final class ActivityStoppedRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;

        ActivityStoppedRunnable(ActivityAd activityAd, Activity activity) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
        }

        @Override
        public final void safeRun() {
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onActivityStopped(activity);
                // A stop after onSaveInstanceState means the instance may come back, so it does
                // not close the ad. A finishing stop without saved state closes it, and remove
                // then sets shown false so the destroy step skips it.
                if (closesOnFinish(activityAd) && !activityAd.stateSaved && activity.isFinishing()) {
                    activityAd.remove(activity);
                }
            }
        }
    }

    private static final class SaveInstanceStateRunnable extends SafeRunnable {
        private ActivityAd activityAd;
        private Activity activity;
        private Bundle outState;

        SaveInstanceStateRunnable(ActivityAd activityAd, Activity activity, Bundle outState) {
            super();
            this.activityAd = activityAd;
            this.activity = activity;
            this.outState = outState;
        }

        @Override
        public final void safeRun() {
            if (isAdActivity(activityAd, activity)) {
                activityAd.callback.onActivitySaveInstanceState(activity, outState);
                // The flag is stored only when a Bundle is given, but stateSaved is set either
                // way.
                if (outState != null) {
                    outState.putBoolean(KEY_SHOWN, activityAd.shown);
                }
                activityAd.stateSaved = true;
            }
        }
    }
}
