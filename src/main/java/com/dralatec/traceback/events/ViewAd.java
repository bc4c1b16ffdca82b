package com.dralatec.traceback.events;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.ViewFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Tracks the ad web views inside the activities: the web views under each resumed activity's
 * window, and those that appear there later, are attached to.
 */
final class ViewAd extends WebViewTracker<Activity> {
    /** A view whose layout changes are reported to the ad. */
    interface LayoutHost {
        void onHostLayoutChange(View host);
    }

    // Config keys. Their values are hidden strings that are not part of this code.
    static String KEY_INTERFACE_NAME;
    static String KEY_SCRIPT;
    static String KEY_URL_PREFIXES;
    static String KEY_TRACK_EVENTS;
    static String KEY_REPORT_ERRORS;
    static String KEY_INJECT_SCRIPT;

    private String adKey;
    private JSONObject adConfig;
    private ViewFilter filter;
    private WebViewLayoutListener layoutListener = new WebViewLayoutListener(this);
    private List<View> observedRoots = new ArrayList<View>();
    private ActivityAdCallback activityCallback;

    ViewAd(String adKey, JSONObject adConfig, ViewFilter filter) {
        update(adKey, adConfig, filter);
        activityCallback = new ActivityAdCallback() {
            @Override
            public void onActivityResumed(Activity activity) {
                observe(activity.getWindow().getDecorView());
            }
        };
        LifecycleTracker.getInstance().addListener(activityCallback);
        Activity current = LifecycleTracker.getInstance().getCurrentActivity();
        if (current != null) {
            observe(current.getWindow().getDecorView());
        }
    }

    final void update(String adKey, JSONObject adConfig, ViewFilter filter) {
        this.adConfig = adConfig;
        this.filter = filter;
        configure(adConfig.optString(KEY_INTERFACE_NAME), adConfig.optString(KEY_SCRIPT),
                JsonHelper.optStringList(adConfig, KEY_URL_PREFIXES, new ArrayList<String>()),
                adConfig.optBoolean(KEY_TRACK_EVENTS), adConfig.optBoolean(KEY_REPORT_ERRORS),
                adConfig.optBoolean(KEY_INJECT_SCRIPT));
        applyKey(adKey);
    }

    /** The key goes with every event of this ad. */
    final void applyKey(String adKey) {
        this.adKey = adKey;
        setKeyString(adKey);
    }

    private void observe(View root) {
        if (!observedRoots.contains(root)) {
            observedRoots.add(root);
            root.addOnLayoutChangeListener(layoutListener);
        }
        attachWebViewsUnder(root);
    }

    /** Attaches to the web views found under {@code view}. */
    final void attachWebViewsUnder(View view) {
        List<WebView> webViews = new ArrayList<WebView>();
        ViewFinder.collectAllViews(view, WebView.class, false, true, new ArrayList<Integer>(), webViews);
        attachAll(webViews);
    }

    /** Stops tracking: the web views and the activities are let go. */
    final void detach() {
        LifecycleTracker.getInstance().removeListener(activityCallback);
        for (View root : observedRoots) {
            root.removeOnLayoutChangeListener(layoutListener);
        }
        observedRoots.clear();
        detachAll();
    }

    @Override
    final Activity resolveExtra(WebView webView) {
        return ViewFinder.getActivity(webView);
    }
}
