/*
 * Reports Chartboost ad activity in the host app as connector events. register subscribes to a
 * WebChromeClient prompt event and to activity starts. Each start calls installDelegate, which
 * puts a ChartboostDelegateWrapper in place of Chartboost's current delegate; the wrapper forwards
 * every callback and, for display, click, dismiss and reward callbacks, first queues the matching
 * handle method through onCallbackReceived. handleAdDisplayed opens an impression: it stores
 * adType, placement and a random adHash, sets displayPending, and gathers clickParams and extras
 * by reflection. Later click, close and completion events reuse that shared state through
 * buildAdEventParams, with cachedId attached, until handleAdClosed clears displayPending.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for listening to all relevant Chartboost events and for sending the
 * appropriate events back to the Traceback platform.
 */
final class ChartboostAdListener extends ConnectorAdListener {

    /**
     * Type of the ad opened by the latest handleAdDisplayed; sendPendingImpressionExtra and the
     * WebView click path reuse it after the delegate callback has returned.
     */
    private Advertising.AdType adType;
    /**
     * Interstitial-only click data read by reflection in handleAdDisplayed; it is set to null at
     * every display and merged in by buildAdEventParams only when the type is INTERSTITIAL.
     */
    private JSONObject clickParams;
    private String placement;
    /**
     * Set once and never reset, so installLayoutListener attaches a listener only for the first
     * activity that starts.
     */
    private boolean layoutListenerAdded = false;
    /**
     * Posted to the main thread at construction to fill cachedId.
     */
    private SafeRunnable initTask;
    /**
     * Hashes of a decoded field of ad JSON objects already returned by findAdJsonObject; entries
     * are never removed, so each payload is picked once over the listener's lifetime.
     */
    private Set<Integer> seenHashes = new HashSet<Integer>();
    /**
     * True from handleAdDisplayed until handleAdClosed; gates close events and pending impression
     * extras, so a dismiss with no recorded display sends nothing.
     */
    private boolean displayPending;
    /**
     * Random id of the current impression, sent in hex so that display, click, close and
     * completion events can be matched.
     */
    private int adHash;
    /**
     * Id read from shared preferences or from a Chartboost mediation class; it stays null until
     * found and is written into every event's params.
     */
    private String cachedId;
    /**
     * Data mined from the ad WebView by handleAdDisplayed; cleared at each display before the
     * search, then copied into click, close, completion and pending impression events.
     */
    JSONObject extras;

    /**
     * The cachedId lookup is queued immediately, so the id can be ready before the first ad event
     * arrives.
     */
    ChartboostAdListener(ChartboostConnector connector) {
        super(connector);
        initTask = new InitTask(this);
        postOnMainThread(initTask);
    }

    /**
     * Watches activities that match buildActivityListenerParams, which names CBImpressionActivity.
     */
    @Override
    public final void setupListeners() {
        setupActivityListener(buildActivityListenerParams());
    }

    /**
     * Registers both local events; the activity-start handler runs on the main thread, where the
     * delegate and view work happens.
     */
    @Override
    public final void register() {
        /*
            Listen to WebChromeClient events, specifically a javascript prompt that
            reports a click in the WebView.
         */
        registerForEvent(EVENT_WEB_CHROME_CLIENT + decode(0, 1, '\u388f').intern() + decode(1, 30, '\u29d7').intern(),
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject data, Object... args) {
                        // Runs for each prompt event; the handler filters further and may emit a
                        // click.
                        handleWebChromeClientEvent(data);
                    }
                });

        /*
            Listen to onActivityStarted which will be used to install the Chartboost delegate
            wrapper
         */
        registerForEventOnMainThread(EVENT_ACTIVITY_STARTED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... args) {
                // The wrapper is installed before the layout listener, so callbacks for ads in the
                // starting activity are already caught.
                handleActivityStarted();
                // The started activity is the first extra argument; when getParam yields null, no
                // layout listener is added.
                Activity activity = (Activity) getParam(0, args);
                if (activity != null) {
                    installLayoutListener(activity);
                }
            }
        });
    }

    /**
     * Must be built the same way as in setupListeners, so that the same listener is removed.
     */
    @Override
    public final void destroy() {
        removeActivityListener(buildActivityListenerParams());
    }

    /**
     * Builds the filter used both to add and to remove the activity listener: the
     * CBImpressionActivity class name, a decoded value also used in the WebChromeClient event
     * name, and a boolean set to true.
     */
    private static JSONObject buildActivityListenerParams() {
        JSONObject params = new JSONObject();
        try {
            params.put(decode(121, 14, '\u6aef').intern(), CBImpressionActivity.class.getName());
            params.put(decode(135, 14, '\uafad').intern(), decode(1, 30, '\u29d7').intern());
            params.put(decode(149, 18, '\0').intern(), true);
        } catch (JSONException e) {
            // The error is only logged, so the returned object may lack the entries after the one
            // that failed.
            LogUtils.LogError(decode(50, 27, '\ua227').intern(), decode(167, 29, '\uf422').intern()
                    + e + decode(196, 3, '\0').intern() + e.getLocalizedMessage());
        }

        return params;
    }

    /*
     * Recursively searches the fields of an object for an ad JSON object that was not seen before.
     */
    private JSONObject findAdJsonObject(Object obj, int depth, Set<Object> exploredObjects) {
        // The walk stops 7 levels below the start; null and already visited objects end a branch,
        // which also breaks reference cycles.
        if (depth == 7 || obj == null || exploredObjects.contains(obj)) {
            return null;
        }

        // Activities below the root are not followed, so the walk does not descend into the
        // hosting activity's fields.
        if (depth > 0 && obj instanceof Activity) {
            return null;
        }

        // The object is marked before recursion, so a field pointing back to it returns null
        // instead of looping.
        exploredObjects.add(obj);

        // Fields are tried in the order the agent returns them, and the first match found anywhere
        // in a branch wins.
        for (Field objectField : getAgent().getFields(obj, true)) {
            try {
                objectField.setAccessible(true);
                JSONObject jsonObject = null;
                // A JSONObject field matches only if it has a decoded key and the hash of its
                // decoded value is new; that hash is recorded before returning, so later displays
                // skip the same payload.
                if (objectField.getType().equals(JSONObject.class)) {
                    jsonObject = (JSONObject) objectField.get(obj);
                    if (jsonObject != null) {
                        if (jsonObject.has(decode(199, 6, '\u9664').intern()) &&
                                !seenHashes.contains(jsonObject.optString(decode(205, 5, '\ua489').intern()).hashCode())) {
                            seenHashes.add(jsonObject.optString(decode(205, 5, '\ua489').intern()).hashCode());
                            return jsonObject;
                        }
                    }
                    // JSONObject fields are never recursed into, whether or not they matched.
                    continue;
                } else if (!(objectField.get(obj) instanceof WeakReference) || ((WeakReference)objectField.get(obj)).get() == null) {
                    // Only values whose class name starts with a decoded prefix are followed; a
                    // null value fails the instanceof test and is skipped.
                    if (!(objectField.get(obj) instanceof Object) || !objectField.get(obj).getClass().getName().startsWith(decode(210, 15, '\u20b6').intern())) {
                        continue;
                    }

                    jsonObject = findAdJsonObject(objectField.get(obj), depth + 1,
                            exploredObjects);
                } else {
                    // The referent is searched in place of the WeakReference wrapper itself.
                    jsonObject = findAdJsonObject(((WeakReference) objectField
                            .get(obj)).get(), depth + 1, exploredObjects);
                }

                // A branch with no match moves on to the next field rather than ending the search.
                if (jsonObject == null) {
                    continue;
                }
                return jsonObject;
            } catch (IllegalAccessException e) {
                LogUtils.LogError(decode(50, 27, '\ua227').intern(), decode(225, 7, '\uf94a').intern()
                        + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Stands in for Chartboost's delegate while keeping the app's own: each callback is forwarded
     * to wrappedDelegate with the same arguments, and its return value is passed back. For
     * interstitials, more-apps (reported as APP_WALL) and rewarded videos, the display, click,
     * dismiss and reward callbacks first hand a handler to onCallbackReceived. The handler is
     * queued before forwarding, so it is scheduled before the app's delegate runs. Close, cache,
     * load-failure, should- and init callbacks are only forwarded.
     */
    final class ChartboostDelegateWrapper extends ChartboostDelegate {

        private ChartboostDelegate wrappedDelegate;

        ChartboostDelegateWrapper(ChartboostDelegate wrappedDelegate) {
            this.wrappedDelegate = wrappedDelegate;
            // A null delegate is replaced by an empty ChartboostDelegate, so forwarding never
            // needs a null check.
            if (this.wrappedDelegate == null) {
                this.wrappedDelegate = new ChartboostDelegate() {};
            }
        }

        @Override
        public final boolean shouldRequestInterstitial(String s) {
            return wrappedDelegate.shouldRequestInterstitial(s);
        }

        @Override
        public final boolean shouldDisplayInterstitial(String s) {
            return wrappedDelegate.shouldDisplayInterstitial(s);
        }

        @Override
        public final void didCacheInterstitial(String s) {
            wrappedDelegate.didCacheInterstitial(s);
        }

        @Override
        public final void didFailToLoadInterstitial(String s, CBError.CBImpressionError cbImpressionError) {
            wrappedDelegate.didFailToLoadInterstitial(s, cbImpressionError);
        }

        /**
         * Dismiss, not close, ends an impression here; didCloseInterstitial only forwards.
         */
        @Override
        public final void didDismissInterstitial(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdClosed(Advertising.AdType.INTERSTITIAL, placement);
                }
            });

            wrappedDelegate.didDismissInterstitial(placement);
        }

        @Override
        public final void didCloseInterstitial(String s) {
            wrappedDelegate.didCloseInterstitial(s);
        }

        @Override
        public final void didClickInterstitial(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdClicked(Advertising.AdType.INTERSTITIAL, placement);
                }
            });

            wrappedDelegate.didClickInterstitial(placement);
        }

        @Override
        public final void didDisplayInterstitial(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdDisplayed(Advertising.AdType.INTERSTITIAL, placement);
                }
            });

            wrappedDelegate.didDisplayInterstitial(placement);
        }

        @Override
        public final boolean shouldRequestMoreApps(String s) {
            return wrappedDelegate.shouldRequestMoreApps(s);
        }

        @Override
        public final void didCacheMoreApps(String s) {
            wrappedDelegate.didCacheMoreApps(s);
        }

        @Override
        public final boolean shouldDisplayMoreApps(String s) {
            return wrappedDelegate.shouldDisplayMoreApps(s);
        }

        @Override
        public final void didFailToLoadMoreApps(String s, CBError.CBImpressionError cbImpressionError) {
            wrappedDelegate.didFailToLoadMoreApps(s, cbImpressionError);
        }

        @Override
        public final void didDismissMoreApps(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdClosed(Advertising.AdType.APP_WALL, placement);
                }
            });

            wrappedDelegate.didDismissMoreApps(placement);
        }

        @Override
        public final void didCloseMoreApps(String s) {
            wrappedDelegate.didCloseMoreApps(s);
        }

        @Override
        public final void didClickMoreApps(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdClicked(Advertising.AdType.APP_WALL, placement);
                }
            });

            wrappedDelegate.didClickMoreApps(placement);
        }

        @Override
        public final void didDisplayMoreApps(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdDisplayed(Advertising.AdType.APP_WALL, placement);
                }
            });

            wrappedDelegate.didDisplayMoreApps(placement);
        }

        @Override
        public final void didFailToRecordClick(String s, CBError.CBClickError cbClickError) {
            wrappedDelegate.didFailToRecordClick(s, cbClickError);
        }

        /**
         * Not an override, so it is forwarded by reflection. getDeclaredMethod finds only methods
         * declared on the delegate's own class, so one inherited from a superclass is not called.
         * Any failure, including a missing method, is swallowed.
         */
        @SuppressWarnings("unused")
        public final void didPauseClickForConfirmation() {
            try {
                Method method = wrappedDelegate.getClass()
                        .getDeclaredMethod(decodeMethodName(false, 152, 26, 28, "").intern());
                method.invoke(wrappedDelegate);
            } catch (Throwable ignored) {
            }

        }

        /**
         * Same as the no-argument form, but it looks up the overload that takes one Activity.
         */
        @SuppressWarnings("unused")
        public final void didPauseClickForConfirmation(Activity activity) {
            try {
                Method method = wrappedDelegate.getClass()
                        .getDeclaredMethod(decodeMethodName(false, 152, 26, 28, "").intern(),
                                Activity.class);
                method.invoke(wrappedDelegate, activity);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final boolean shouldDisplayRewardedVideo(String s) {
            return wrappedDelegate.shouldDisplayRewardedVideo(s);
        }

        @Override
        public final void didCacheRewardedVideo(String s) {
            wrappedDelegate.didCacheRewardedVideo(s);
        }

        @Override
        public final void didFailToLoadRewardedVideo(String s, CBError.CBImpressionError cbImpressionError) {
            wrappedDelegate.didFailToLoadRewardedVideo(s, cbImpressionError);
        }

        @Override
        public final void didDismissRewardedVideo(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdClosed(Advertising.AdType.REWARDED_VIDEO, placement);
                }
            });

            wrappedDelegate.didDismissRewardedVideo(placement);
        }

        @Override
        public final void didCloseRewardedVideo(String s) {
            wrappedDelegate.didCloseRewardedVideo(s);
        }

        @Override
        public final void didClickRewardedVideo(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdClicked(Advertising.AdType.REWARDED_VIDEO, placement);
                }
            });

            wrappedDelegate.didClickRewardedVideo(placement);
        }

        /**
         * value is passed to handleVideoCompleted, which records it only when positive.
         */
        @Override
        public final void didCompleteRewardedVideo(final String placement, final int value) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleVideoCompleted(Advertising.AdType.REWARDED_VIDEO, placement, value);
                }
            });

            wrappedDelegate.didCompleteRewardedVideo(placement, value);
        }

        @Override
        public final void didDisplayRewardedVideo(final String placement) {
            ChartboostAdListener.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    handleAdDisplayed(Advertising.AdType.REWARDED_VIDEO, placement);
                }
            });

            wrappedDelegate.didDisplayRewardedVideo(placement);
        }

        @Override
        public final void willDisplayVideo(String s) {
            wrappedDelegate.willDisplayVideo(s);
        }

        @Override
        public final void didCacheInPlay(String s) {
            wrappedDelegate.didCacheInPlay(s);
        }

        @Override
        public final void didFailToLoadInPlay(String s, CBError.CBImpressionError cbImpressionError) {
            wrappedDelegate.didFailToLoadInPlay(s, cbImpressionError);
        }

        @Override
        public final void didInitialize() {
            wrappedDelegate.didInitialize();
        }

    }

    /**
     * Fills cachedId on the main thread when the listener is built. It first reads a decoded key
     * from a private shared-preferences file; only if that is absent does it find a
     * Chartboost-package class holding a CBMediation field and take that class's first string for
     * a decoded name. It does nothing once cachedId is set.
     */
    final static class InitTask extends SafeRunnable {
        private ChartboostAdListener listener;

        InitTask(ChartboostAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void safeRun() {
            if (listener.cachedId == null) {
                SharedPreferences sharedPreferences = listener.getContext().getSharedPreferences(decodeBlocks(new int[]{}, 7).intern(),
                        Context.MODE_PRIVATE);
                listener.cachedId = sharedPreferences.getString(decodeBlocks(new int[]{}, 5).intern(), null);
                if (listener.cachedId == null) {
                    Class cbMediationClazz = listener.findMediationClass();
                    if (cbMediationClazz != null) {
                        listener.cachedId = listener.getAgent().getFirstString(cbMediationClazz, decodeBlocks(new int[]{}, 15).intern());
                        LogUtils.LogDebug(decodeBlocks(new int[]{}, 27).intern(), decodeBlocks(new int[]{}, 17).intern()
                                + listener.cachedId);
                    }
                }
            }
        }
    }

    /**
     * Puts ChartboostDelegateWrapper in place of the current delegate and reports whether a
     * wrapper is now active; permanent allows an install even when the app has set no delegate.
     */
    final boolean installDelegate(boolean permanent) {
        boolean success = true;
        // Any one of the three reflective lookups returning non-null is enough to proceed; if all
        // three fail, nothing is touched.
        if (findChartboostInstance() == null && findChartboostSingleton() == null &&
                findSharedPreferencesHolder() == null) {
            success = false;
        }

        if (!success) {
            return false;
        }

        // Install when no delegate exists and permanent is true, or when a delegate other than the
        // wrapper is set. An existing wrapper is left alone, so repeated activity starts never
        // wrap twice.
        if (Chartboost.getDelegate() == null && permanent ||
                Chartboost.getDelegate() != null && (!(Chartboost.getDelegate() instanceof
                        ChartboostDelegateWrapper))) {
            LogUtils.LogDebug(decode(50, 27, '\ua227').intern(), decode(232, 39, '\0').intern());
            // The current delegate, possibly null, becomes the wrapped one, so the app's callbacks
            // keep arriving.
            Chartboost.setDelegate(new ChartboostDelegateWrapper(Chartboost.getDelegate()));

            // Sent only on a fresh install, not when the wrapper is already in place.
            sendEvent(EVENT_START_DISPLAY_TIMER, new JSONObject());
        }

        // Grab id
        postOnConnectorThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // Same lookup as InitTask, run again on the connector thread, so an id that was
                // missing at construction can still be found; it is skipped once cachedId is set.
                if (cachedId == null) {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                            decodeBlocks(new int[]{}, 7).intern(), Context.MODE_PRIVATE);
                    cachedId = sharedPreferences.getString(decodeBlocks(new int[]{}, 5).intern(), null);
                    if (cachedId == null) {
                        Class cbMediationClazz = findMediationClass();
                        if (cbMediationClazz != null) {
                            cachedId = getAgent().getFirstString(cbMediationClazz, decodeBlocks(new int[]{}, 15).intern());
                            LogUtils.LogDebug(decodeBlocks(new int[]{}, 27).intern(), decodeBlocks(new int[]{}, 17).intern()
                                    + cachedId);
                        }
                    }
                }
            }
        });

        // Reports the state after the attempt; it is false when permanent is false and no delegate
        // had been set.
        return Chartboost.getDelegate() != null &&
                Chartboost.getDelegate() instanceof ChartboostDelegateWrapper;
    }

    /**
     * Returns the value of the first field of type Chartboost declared on Chartboost, read with a
     * null receiver as a static field; returns null when there is no such field or access is
     * denied.
     */
    private static Chartboost findChartboostInstance() {
        try {
            Field[] declaredFields = Chartboost.class.getDeclaredFields();
            for (int i = 0; i < declaredFields.length; ++i) {
                if (declaredFields[i].getType().equals(Chartboost.class)) {
                    declaredFields[i].setAccessible(true);
                    return (Chartboost) declaredFields[i].get(null);
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.LogError(decode(50, 27, '\ua227').intern(), decode(271, 49, '\0').intern()
                    + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Finds the first class from a to z in Chartboost's package that has a Chartboost field, then
     * returns that field's static value; returns null when no class or field matches.
     */
    private Object findChartboostSingleton() {
        try {
            Class<?> cbClazz = findClassWithFieldOfType(Chartboost.class, 0);
            if (cbClazz == null) {
                return null;
            }
            Field[] cbClazzFields = cbClazz.getDeclaredFields();
            for (int i = 0; i < cbClazzFields.length; i++) {
                if (cbClazzFields[i].getType().equals(Chartboost.class)) {
                    cbClazzFields[i].setAccessible(true);
                    return cbClazzFields[i].get(null);
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.LogError(decode(50, 27, '\ua227').intern(), decode(271, 49, '\0').intern()
                    + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Like findChartboostSingleton, but it looks for a class with a SharedPreferences field,
     * passing depth 1, and returns its first static field whose type is that same class, that is,
     * an instance the class holds of itself.
     */
    private Object findSharedPreferencesHolder() {
        try {
            Class<?> spClazz = findClassWithFieldOfType(SharedPreferences.class, 1);
            if (spClazz == null) {
                return null;
            }
            Field[] spClazzFields = spClazz.getDeclaredFields();
            for (int i = 0; i < spClazzFields.length; i++) {
                if (spClazzFields[i].getType().equals(spClazz)) {
                    spClazzFields[i].setAccessible(true);
                    return spClazzFields[i].get(null);
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.LogError(decode(50, 27, '\ua227').intern(), decode(271, 49, '\0').intern()
                    + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Tries class names made of Chartboost's package name, a decoded separator and one letter,
     * from 'a' to 'z', and returns the first class in which the agent finds a field of
     * targetClazz. depth is passed through unchanged, and names that don't load are skipped.
     */
    private Class findClassWithFieldOfType(Class targetClazz, int depth) {
        for (char i = 'a'; i <= 'z'; i++) {
            try {
                Class currentClazz = Class.forName(Chartboost.class.getPackage().getName() +
                        decode(320, 1, '\0').intern() + i);
                Field field = getAgent().getFirstFieldOfType(currentClazz, targetClazz, 0, depth);

                if (field != null) {
                    return currentClazz;
                }
            } catch (java.lang.ClassNotFoundException ignore) {
            }
        }
        return null;
    }

    /**
     * Same a-to-z probe, returning the first class with a field of type Chartboost.CBMediation
     * matched with the Modifier.STATIC flag; InitTask and installDelegate read the cached id from
     * it.
     */
    private Class findMediationClass() {
        for (char i = 'a'; i <= 'z'; i++) {
            try {
                Class currentClazz = Class.forName(Chartboost.class.getPackage().getName() +
                        decode(320, 1, '\0').intern() + i);

                Field field = getAgent().getFirstFieldOfType(currentClazz, Chartboost
                        .CBMediation.class, Modifier.STATIC, 0);
                if (field == null) {
                    continue;
                }

                return currentClazz;
            } catch (java.lang.ClassNotFoundException ignore) {
            }
        }

        return null;
    }

    /**
     * Sends an impression extra with the extras gathered so far, but only while a display is open;
     * after a dismiss the call does nothing.
     */
    final void sendPendingImpressionExtra() {
        if (displayPending) {
            sendEvent(EVENT_IMP_EXTRA, buildAdEventParams(getAgent()
                    .copyJSONObject(extras), adHash, adType, placement));
        }
    }

    /**
     * Linear scan for the first JSON object whose two decoded fields equal key and value,
     * returning a third decoded field through optString. Non-object entries are skipped, and null
     * comes back when nothing matches or the array is empty.
     */
    private static String findArrayValue(JSONArray arr, String key, String value) {
        for (int i = 0; i < arr.length(); ) {
            JSONObject curObj = arr.optJSONObject(i);

            if (curObj != null && curObj.optString(decode(496, 4, '\uff60').intern())
                    .equals(key) && curObj.optString(decode(500, 4, '\ua206').intern())
                    .equals(value)) {
                return curObj.optString(decode(504, 5, '\uc459').intern());
            }

            i++;
        }
        return null;
    }

    /**
     * The extras parameter hides the field of the same name; callers pass either event data or a
     * new object.
     */
    private JSONObject buildAdEventParams(JSONObject extras, int adHash, Advertising.AdType adType,
                                          String placement) {
        JSONObject adEventParams = null;
        try {
            // Params start from the agent's copy of the given data, so the fixed keys below are
            // written over it.
            adEventParams = getAgent().copyJSONObject(extras);
            if (adType == Advertising.AdType.INTERSTITIAL && clickParams != null) {
                getAgent().copyJSONEntries(adEventParams, clickParams);
            }
            // org.json put with a null value removes the key, so cachedId is left out until it is
            // found.
            adEventParams.put(decode(582, 7, '\0').intern(), cachedId);
            adEventParams.put(decode(589, 10, '\u01a7').intern(), placement);
            adEventParams.put(EVENT_KEY_AD_TYPE, adType.getValue());
            // Hex form of the hash; for example, adHash 255 is sent as "ff".
            adEventParams.put(EVENT_KEY_AD_HASH, Integer.toHexString(adHash));
            adEventParams.put(EVENT_KEY_INTEGRATION, decode(599, 10, '\0').intern());
            adEventParams.put(EVENT_KEY_IV, getConnector().getConnectorVersion());
            adEventParams.put(EVENT_KEY_SIV, getConnector().getSdkVersion());

        } catch (JSONException e) {
            // Only logged, so the params may be partly filled, or null if the copy itself failed.
            LogUtils.LogError(decode(50, 27, '\ua227').intern(), decode(609, 27, '\0').intern()
                    + e.getLocalizedMessage());
        }

        return adEventParams;
    }

    /**
     * Turns a JavaScript prompt from the ad WebView into a click event that uses the current
     * impression state.
     */
    private void handleWebChromeClientEvent(JSONObject data) {
        JSONObject webChromeClientParams = null;
        try {
            webChromeClientParams = data.optJSONObject(EVENT_KEY_WCC_PARAMS);
            // Removed before any check, so the WebChromeClient params never reach the payload,
            // even when the event is rejected.
            data.remove(EVENT_KEY_WCC_PARAMS);
            if (webChromeClientParams == null) {
                return;
            }

            // Only onJsPrompt calls are considered; other WebChromeClient methods are ignored.
            if (!webChromeClientParams.optString(EVENT_KEY_WCC_METHOD_NAME)
                    .equals(WCC_METHOD_ON_JS_PROMPT)) {
                return;
            }

            String wccMessage = webChromeClientParams.optString(EVENT_KEY_WCC_MESSAGE);
            // A message that is not JSON throws JSONException, which is reported as an integration
            // error instead of a click.
            JSONObject promptParams = new JSONObject(wccMessage);
            if (!decode(40, 7, '\u1584').intern().equals(promptParams
                    .optString(decode(31, 9, '\u788e').intern()))) {
                return;
            }

            // This click source tells WebView-prompt clicks apart from delegate clicks sent by
            // handleAdClicked.
            data.put(EVENT_KEY_CLICK_SOURCE, decode(47, 3, '\0').intern());

            if (extras != null) {
                getAgent().copyJSONEntries(data, extras);
            }

            // data itself seeds the params, so any other fields the event carried are sent as
            // well.
            sendEvent(EVENT_AD_CLICKED, buildAdEventParams(data, adHash,
                    adType, placement));
        } catch (JSONException e) {
            getAgent().sendErrorForIntegration(
                    decode(50, 27, '\ua227').intern(),
                    decode(77, 34, '\0').intern(),
                    decode(111, 10, '\u2e4a').intern(),
                    e);
        }
    }

    /**
     * Always asks for a permanent install, so a wrapper goes in even when the app set no delegate
     * of its own.
     */
    private void handleActivityStarted() {
        installDelegate(true);
    }

    private void installLayoutListener(Activity activity) {
        // addOnLayoutChangeListener requires API 11 (HONEYCOMB); on older devices no listener is
        // added, and the flag stays false.
        if (!layoutListenerAdded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layoutListenerAdded = true;

            activity.getWindow().getDecorView().addOnLayoutChangeListener(
                    new DelegateInstallingLayoutListener(this)
            );
        }
    }

    /**
     * A dismiss with no open display is ignored. displayPending is cleared before sending, so a
     * second dismiss for the same ad sends nothing, and the close event reuses the display's
     * adHash.
     */
    private void handleAdClosed(Advertising.AdType adType, String placement) {
        if (displayPending) {
            LogUtils.LogDebug(decode(50, 27, '\ua227').intern(), adType + decode(572, 10, '\uc623').intern());
            displayPending = false;

            JSONObject data = new JSONObject();
            if (extras != null) {
                getAgent().copyJSONEntries(data, extras);
            }

            sendEvent(EVENT_AD_CLOSED, buildAdEventParams(data, adHash, adType, placement));
        }
    }

    /**
     * Sends a click for every delegate click callback, with no displayPending check. It uses the
     * latest display's hash and extras, but the type and placement given by the callback.
     */
    private void handleAdClicked(Advertising.AdType adType, String placement) {
        LogUtils.LogDebug(decode(50, 27, '\ua227').intern(), adType + decode(509, 11, '\u6403').intern());
        JSONObject data = new JSONObject();
        try {
            data.put(EVENT_KEY_CLICK_SOURCE, decode(520, 3, '\0').intern());
        } catch (JSONException e) {
            LogUtils.LogError(decode(50, 27, '\ua227').intern(), decode(523, 27, '\0').intern()
                    + e.getLocalizedMessage());
        }

        if (extras != null) {
            getAgent().copyJSONEntries(data, extras);
        }

        sendEvent(EVENT_AD_CLICKED, buildAdEventParams(data, adHash, adType, placement));
    }

    /**
     * Opens a new impression and then enriches it. The order matters: state is reset, the display
     * event is sent, and the extras search ends at the first piece of data it finds.
     */
    private void handleAdDisplayed(Advertising.AdType adType, String placement) {
        LogUtils.LogDebug(decode(50, 27, '\ua227').intern(), adType + decode(321, 13, '\u00db').intern());
        displayPending = true;
        this.adType = adType;
        // Generate a randomish ad hash
        adHash = (int) (Math.random() * Integer.MAX_VALUE);
        this.placement = placement;
        clickParams = null;

        // Labelled block, so a missing link in the reflective chain leaves clickParams null and
        // jumps straight to the display event.
        extractClickParams:
        if (adType == Advertising.AdType.INTERSTITIAL) {
            Field displayableField = getAgent().getFirstFieldWithPrefix(Chartboost.class, decode(636, 24, '\ue9e7').intern());
            if (displayableField == null) {
                break extractClickParams;
            }
            try {
                displayableField.setAccessible(true);
                // The field with the decoded prefix is read statically when a Chartboost instance
                // field exists, and from the singleton holder otherwise.
                Object hostObject = (findChartboostInstance() != null) ? null : findChartboostSingleton();
                Object displayable = displayableField.get(hostObject);
                if (displayable == null) {
                    break extractClickParams;
                }

                Field jsonField =
                        getAgent().getFirstFieldWithPrefix(displayable.getClass(), decode(660, 28, '\u4c77').intern());
                if (jsonField == null) {
                    break extractClickParams;
                }

                jsonField.setAccessible(true);

                Object jsonObject = jsonField.get(displayable);
                // The field value's toString is parsed again as JSON; a null value throws and
                // lands in the catch below.
                JSONObject data = new JSONObject(jsonObject.toString());
                // Only payloads whose decoded status field equals successCode carry click data;
                // any other value leaves clickParams as an empty object.
                if (data.optInt(decode(199, 6, '\u9664').intern()) != successCode) {
                    break extractClickParams;
                }

                clickParams = new JSONObject();
                clickParams.put(decode(688, 17, '\udb4d').intern(), data.getString(
                        decode(705, 2, '\u878e').intern()));

                // The destination URL is kept only when the decoded link contains a decoded
                // marker, but the ad package is extracted from the link either way.
                String deeplink = data.getString(decode(334, 4, '\0').intern());
                if (deeplink.contains(decode(338, 3, '\0').intern())) {
                    clickParams.put(EVENT_KEY_DESTINATION_URL, deeplink);
                }
                clickParams.put(EVENT_KEY_AD_PACKAGE,
                        getAgent().extractPackageNameFromString(
                                data.getString(decode(334, 4, '\0').intern())));

                // Parses a nested JSON string to get one field; a missing key or bad JSON throws
                // and is reported, leaving clickParams partly filled.
                clickParams.put(decode(707, 12, '\0').intern(),
                        new JSONObject(data.getString(decode(719, 8, '\ue305').intern())).getString(decode(727, 11, '\ud323').intern()));

            } catch (Exception e) {
                getAgent().sendErrorForIntegration(
                        decode(50, 27, '\ua227').intern(),
                        decode(738, 21, '\0').intern()
                                + e.getLocalizedMessage(),
                        decode(111, 10, '\u2e4a').intern(),
                        e);
            }
        }

        // Seeded with an empty object, so no extras reach the display event; click params still do
        // for interstitials.
        sendEvent(EVENT_AD_DISPLAYED, buildAdEventParams(new JSONObject(), adHash,
                adType, placement));

        // When a destination URL is already known from click params, an impression extra follows
        // right away.
        if (clickParams != null
                && clickParams.has(EVENT_KEY_DESTINATION_URL)) {
            sendEvent(EVENT_IMP_EXTRA, buildAdEventParams(new JSONObject(),
                    adHash, adType, placement));
        }

        // The previous ad's extras are cleared, so later events carry none when the search below
        // finds nothing.
        extras = null;
        WebView webView = getAgent().getAdWebViewFromActivity(getAgent().getCurrentActivity(), -1, null);

        if (webView != null) {
            // A new visited set is used for each display while seenHashes persists, so a payload
            // already used is skipped.
            JSONObject extrasJson = findAdJsonObject(webView, 0, new HashSet<Object>());
            if (extrasJson != null) {
                extras = new JSONObject();

                String destinationUrl = extrasJson.optString(decode(334, 4, '\0').intern());
                // A destination URL that contains the decoded marker takes priority and ends the
                // method; nothing else is extracted.
                if (!TextUtils.isEmpty(destinationUrl) && destinationUrl.contains(decode(338, 3, '\0').intern())) {
                    try {
                        extras.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
                        sendPendingImpressionExtra();
                    } catch (JSONException ignore) {
                    }
                    return;
                }
                try {
                    // If the decoded object is missing, optJSONObject returns null and the call
                    // throws; this is reported, and the advertiser-id search below still runs.
                    extras.put(decode(341, 11, '\0').intern(),
                            extrasJson.optJSONObject(decode(352, 6, '\ue839').intern()).optJSONArray(decode(341, 11, '\0').intern()));
                } catch (Exception e) {
                    getAgent().sendErrorForIntegration(decode(50, 27, '\ua227').intern(), decode(358, 25, '\0').intern(),
                            decode(111, 10, '\u2e4a').intern(), e);
                }
                try {
                    // If either lookup is missing, or the array is null in findArrayValue, the
                    // call throws and the outer catch reports it without sending an impression
                    // extra.
                    JSONArray gaData = extrasJson.optJSONObject(decode(383, 7, '\u79e2').intern()).optJSONArray(decode(390, 8, '\ua224').intern());
                    String advId = findArrayValue(gaData, decode(398, 9, '\0').intern(), decode(407, 5, '\u3a06').intern());

                    // A non-empty id other than a decoded placeholder is stored as a DOMAIN
                    // advertiser id, and the method ends after one impression extra.
                    if (!TextUtils.isEmpty(advId) && !advId.equals(decode(412, 14, '\0').intern())) {
                        try {
                            extras.put(EVENT_KEY_ADVERTISER_ID, advId);
                            extras.put(EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                            extras.put(EVENT_KEY_ADVERTISER_ID_SOURCE, decode(398, 9, '\0').intern());
                        } catch (JSONException ignore) {
                        }
                        sendPendingImpressionExtra();
                        return;
                    } else {
                        String aeId = findArrayValue(gaData, decode(426, 6, '\u69b0').intern(), decode(407, 5, '\u3a06').intern());
                        if (!TextUtils.isEmpty(aeId)) {
                            String encoding = findArrayValue(gaData, decode(446, 8, '\0').intern(), decode(407, 5, '\u3a06').intern());
                            // When the encoding entry equals a decoded name, the value is
                            // Base64-decoded with DEFAULT flags before the JS call.
                            if (decode(454, 6, '\u01bb').intern().equals(encoding)) {
                                aeId = new String(Base64.decode(aeId, Base64.DEFAULT));
                            }

                            // The id goes to a utils JS function whose result
                            // AdvertiserIdJsCallback handles; no impression extra is sent here.
                            callUtilsJsFunction(new AdvertiserIdJsCallback(this), decode(460, 11, '\0').intern(), aeId);
                            return;
                        } else {
                            getAgent().sendErrorForIntegration(decode(50, 27, '\ua227').intern(), decode(432, 14, '\uecb5').intern(),
                                    decode(111, 10, '\u2e4a').intern(), null);
                        }
                    }

                    // Reached only when no id of either kind was found; org.json put with null
                    // removes the key, so this is true only if the earlier array was present.
                    if (extras.has(decode(341, 11, '\0').intern())) {
                        sendPendingImpressionExtra();
                    }
                } catch (Exception e) {
                    getAgent().sendErrorForIntegration(decode(50, 27, '\ua227').intern(),
                            decode(471, 25, '\0').intern(),
                            decode(111, 10, '\u2e4a').intern(),
                            e);
                }
            }
        }
    }

    /**
     * Not gated by displayPending; it uses the latest display's hash and extras with the
     * callback's type and placement.
     */
    private void handleVideoCompleted(Advertising.AdType adType, String placement, int reward) {
        LogUtils.LogDebug(decode(50, 27, '\ua227').intern(), adType + decode(550, 16, '\0').intern());

        JSONObject data = buildAdEventParams(new JSONObject(), adHash, adType, placement);
        // Only a positive reward is recorded; for example, 10 is sent and 0 is left out.
        if (reward > 0) {
            try {
                data.put(decode(566, 6, '\u1c53').intern(), reward);
            } catch (JSONException ignore) {
            }
        }

        if (extras != null) {
            getAgent().copyJSONEntries(data, extras);
        }

        sendEvent(EVENT_VIDEO_COMPLETED, data);
    }

    /**
     * Chars read by decode at offset plus index; filled once in the static initializer.
     */
    private static char[] stringTable;
    /**
     * Multiplied by each char index and mixed into decode's XOR mask.
     */
    private static long decodeKey;
    /**
     * Compared in handleAdDisplayed with the payload's status field; set to 200 in the static
     * initializer.
     */
    static int successCode;
    /**
     * Cloned on each decodeBlocks call, so changes the cipher makes to its key copy never reach
     * this shared array.
     */
    private static int[] blockKey = {};
    /**
     * Subtracted from every char in decodeMethodName after the shift is added.
     */
    private static int methodNameOffset = 51;
    // Delay in ms before DelegateInstallRetry retries installing the delegate; it doubles on each retry up to 5000.
    static int installRetryDelay = 100;

    static {
        // Must run before any decode call, because every decoded string reads stringTable.
        initStringTable();
        successCode = 200;
    }

    // Decodes a string from the packed string table.
    private static String decode(int offset, int length, char key) {
        char[] decodedStringArray = new char[length];
        int i = 0;
        while (i < length) {
            // Char i is stringTable[offset + i] XOR (key XOR i * decodeKey), cut to 16 bits by the
            // cast; for i = 0, the mask reduces to key alone.
            decodedStringArray[i] = (char) ((int) (stringTable[offset + i] ^ (key ^ (((long) i) * decodeKey))));
            i++;
        }
        return new String(decodedStringArray);
    }

    // Decodes a string packed as pairs of ints, four chars per block.
    private static String decodeBlocks(int[] data, int length) {
        char[] block = new char[4];
        // Each pair of ints holds four chars as high and low halves, so the output is twice the
        // int count; length then trims it.
        char[] decoded = new char[data.length << 1];
        int[] key = blockKey.clone();
        for (int i = 0; i < data.length; i += 2) {
            block[0] = (char) (data[i] >> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >> 16);
            block[3] = (char) data[i + 1];
            CharBlockCipher.encryptBlock(block, key, false);
            int position = i << 1;
            decoded[position] = block[0];
            decoded[position + 1] = block[1];
            decoded[position + 2] = block[2];
            decoded[position + 3] = block[3];
        }
        // length must not exceed twice the int count, or the String constructor throws.
        return new String(decoded, 0, length);
    }

    // Decodes a method name by shifting, rotating and optionally reversing its chars.
    private static String decodeMethodName(boolean reverse, int shift, int rotation, int length, String source) {
        char[] sourceChars = source != null ? source.toCharArray() : null;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The net change per char is shift minus methodNameOffset; for example, a shift of 152
            // moves each char up by 101.
            chars[i] = (char) (sourceChars[i] + shift);
            chars[i] -= methodNameOffset;
        }
        // Moves the first rotation chars to the end; for example, "abcde" with rotation 2 becomes
        // "cdeab".
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int rest = length - rotation;
            System.arraycopy(copy, 0, chars, rest, rotation);
            System.arraycopy(copy, rotation, chars, 0, rest);
        }
        char[] result;
        // Reversal, when asked for, is applied after the rotation.
        if (!reverse) {
            result = chars;
        } else {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = chars[length - i - 1];
            }
        }
        return new String(result);
    }

    /**
     * Reads 759 chars from a byte buffer viewed as big-endian chars and sets decodeKey; any
     * failure is rethrown unchecked and so fails class initialization.
     */
    static void initStringTable() {
        try {
            char[] table = new char[759];
            ByteBuffer.wrap("".getBytes("")).asCharBuffer().get(table, 0, 759);
            stringTable = table;
            decodeKey = Long.valueOf(-8439954592622125775L).longValue();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
