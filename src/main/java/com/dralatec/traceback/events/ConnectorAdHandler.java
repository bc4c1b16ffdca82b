package com.dralatec.traceback.events;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.dralatec.traceback.ActivityAdListener;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnectorAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.ViewAdListener;
import com.dralatec.traceback.ViewFilter;
import com.dralatec.traceback.WindowViewAdListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for connector ad handlers; forwards ad events to an {@link AdEventTracker}.
 */
public abstract class ConnectorAdHandler extends LocalEventConsts implements IConnectorAdListener, AppStateListener {

    private static char[] encodedTable = {};

    private static long encodingKey = 8666833625920290187L;

    private AdManager adListenerManager;

    private AdEventTracker adEventSender;

    private DralatecConnector connector;

    private JSONObject currentJson;

    /** Local event listeners keyed by event name. */
    Map<String, LocalEvent> eventListeners;

    /**
     * Constructs the handler for the given connector.
     *
     * @param connector the connector this handler belongs to
     */
    protected ConnectorAdHandler(DralatecConnector connector) {
        this.connector = connector;
        this.adEventSender = this.connector.getAgent().getAdEventSender();
        this.eventListeners = Collections.synchronizedMap(new HashMap<String, LocalEvent>());
        this.adListenerManager = new AdManager();
        LifecycleTracker.getInstance().addListener(this);
        this.setupListeners();
        this.register();
    }

    /**
     * Hands {@code sessionId} to the ad listener manager.
     */
    protected final void addAdSource(SessionId sessionId) { adListenerManager.refreshAds(sessionId); }

    /**
     * @return the connector this handler is bound to
     */
    @Override
    public DralatecConnector getConnector() { return connector; }

    /** @return the connector's context */
    @Override
    public Context getContext() { return getConnector().getContext(); }

    /** @return the connector's agent */
    @Override
    public IAgent getAgent() { return getConnector().getAgent(); }

    /**
     * Registers an event expander with the agent's ad event sender.
     *
     * @param expander the expander to add
     */
    @Override
    public void addEventExpander(ConnectorEventExpander expander) { getAgent().getAdEventSender().addExpander(expander); }
    /**
     * [Deprecated]
     * @recommended use {@link #setupActivityAdHandler(JSONObject, IActivityAdListener)} instead
     */
    @Deprecated
    @Override
    public void setupActivityListener(final JSONObject data) {
        String value = data.optString(decryptString(0, '\u94d1', 14).intern());

        setupActivityAdHandler(data, null, new ActivityAdRelay(this, value));
    }

    /**
     * [Deprecated]
     * @recommended use {@link #clearActivityAdHandlers()} instead
     * @param data {@link #setupActivityListener #setupActivityListener()} data
     */
    @Deprecated
    @Override
    public void removeActivityListener(JSONObject data) {
        clearActivityAdHandlers();
    }

    /**
     * [Deprecated]
     * @recommended use {@link #setupWindowViewAdHandler(JSONObject, IWindowViewAdListener)} instead
     */
    @Deprecated
    @Override
    public void setupWindowViewListener(final JSONObject data) {
        String value = data.optString(decryptString(0, '\u94d1', 14).intern());

        setupWindowViewAdHandler(data, null, new WindowViewAdRelay(this, value));
    }

    /**
     * [Deprecated]
     * @recommended use {@link #clearWindowViewAdHandlers()} instead
     * @param data {@link #setupWindowViewListener #setupWindowViewListener()} data
     */
    @Deprecated
    @Override
    public void removeWindowViewListener(JSONObject data) {
        clearWindowViewAdHandlers();
    }

    /**
     * [Deprecated]
     * @recommended use {@link #setupViewAdsHandler(JSONObject, IViewAdListener)} instead
     */
    @Deprecated
    @Override
    public void setupViewListeners(JSONObject data) {
        setupViewListeners(data, null);
    }

    /**
     * [Deprecated]
     * @recommended use {@link #setupViewAdsHandler(JSONObject, IViewAdListener, ViewFilter)} instead
     */
    @Deprecated
    @Override
    public void setupViewListeners(JSONObject data, ViewFilter filter) {
        String value = data.optString(decryptString(0, '\u94d1', 14).intern());

        setupViewAdsHandler(data, null, new AdListenerForwarder(this, value), filter);
    }

    /**
     * [Deprecated]
     * @recommended use {@link #clearViewAdsHandlers()} instead
     * @param data {@link #setupViewListeners #setupViewListeners()} data
     */
    @Deprecated
    @Override
    public void removeViewListeners(JSONObject data) {
        clearViewAdsHandlers();
    }

    /**
     * Registers a frame listener with the agent.
     *
     * @param listener listener to register
     */
    @Override
    public void setupFrameListener(FrameListener listener) {
        getAgent().setupFrameListener(listener);
    }

    /**
     * Removes a frame listener from the agent.
     *
     * @param listener listener to remove
     */
    @Override
    public void removeFrameListener(FrameListener listener) {
        getAgent().removeFrameListener(listener);
    }

    /**
     * Registers a single activity ad handler.
     *
     * @param data the ad data
     * @param listener the ad listener to register
     */
    @Override
    public void setupActivityAdHandler(JSONObject data, IActivityAdListener listener) {
        setupActivityAdHandler(data, listener, null);
    }

    /**
     * Registers an activity ad handler with two listeners.
     *
     * @param data the ad data
     * @param listener the first listener; a default one is used when null
     * @param fallback the second listener; a default one is used when null
     */
    @Override
    public void setupActivityAdHandler(JSONObject data, IActivityAdListener listener, IActivityAdListener fallback) {
        adListenerManager.registerActivityAd(
                data,
                new AdListenerBridge(this, fallback != null ? fallback : new ActivityAdListener(),
                        listener != null ? listener : new ActivityAdListener()),
                new ActivityStateListener(this)
        );
    }

    /**
     * Removes all activity ads.
     */
    @Override
    public void clearActivityAdHandlers() {
        adListenerManager.removeActivityAds();
    }

    /**
     * Registers a single window ad handler.
     *
     * @param data the ad data
     * @param listener the window ad listener to register
     */
    @Override
    public void setupWindowViewAdHandler(JSONObject data, IWindowViewAdListener listener) {
        setupWindowViewAdHandler(data, listener, null);
    }

    /**
     * Registers a window ad handler with two listeners.
     *
     * @param data the ad data
     * @param listener the first listener; a default one is used when null
     * @param fallback the second listener; a default one is used when null
     */
    @Override
    public void setupWindowViewAdHandler(JSONObject data, IWindowViewAdListener listener, IWindowViewAdListener fallback) {
        adListenerManager.registerWindowAd(data, new WindowViewAdBridge(this, (fallback == null) ? new WindowViewAdListener() : fallback,
                (listener == null) ? new WindowViewAdListener() : listener));
    }

    /**
     * Removes all window ads.
     */
    @Override
    public void clearWindowViewAdHandlers() {
        adListenerManager.removeWindowAds();
    }

    /**
     * Registers a single view ad handler.
     *
     * @param data the ad data
     * @param listener the view ad listener to register
     */
    @Override
    public void setupViewAdsHandler(JSONObject data, IViewAdListener listener) {
        setupViewAdsHandler(data, listener, (IViewAdListener) null);
    }

    /**
     * Registers a view ad handler with two listeners.
     *
     * @param data the ad data
     * @param listener the listener called on the connector thread
     * @param fallback the listener called directly
     */
    @Override
    public void setupViewAdsHandler(JSONObject data, IViewAdListener listener, IViewAdListener fallback) {
        adListenerManager.registerViewAd(data, wrapViewAdListener(listener, fallback));
    }

    /**
     * Registers a view ad handler with a view filter.
     *
     * @param data the ad data
     * @param listener the view ad listener to register
     * @param filter the view filter
     */
    @Override
    public void setupViewAdsHandler(JSONObject data, IViewAdListener listener, ViewFilter filter) {
        setupViewAdsHandler(data, listener, null, filter);
    }

    /**
     * Registers a filtered view ad handler with two listeners.
     *
     * @param data the ad data
     * @param listener the listener called on the connector thread
     * @param defaultListener the listener called directly
     * @param filter the view filter
     */
    @Override
    public void setupViewAdsHandler(JSONObject data, IViewAdListener listener, IViewAdListener defaultListener, ViewFilter filter) {
        adListenerManager.registerViewAdWithFilter(data, wrapViewAdListener(listener, defaultListener), filter);
    }

    /**
     * Removes all view ads.
     */
    @Override
    public void clearViewAdsHandlers() {
        adListenerManager.removeViewAds();
    }

    /**
     * @return a copy of the current event JSON
     */
    @Override
    public JSONObject getCurrentJson() { return getAgent().copyJSONObject(this.currentJson); }

    /**
     * Stores a copy of the given event JSON as the current JSON.
     *
     * @param json the event JSON
     */
    @Override
    public void setCurrentJson(JSONObject json) { this.currentJson = getAgent().copyJSONObject(json, true); }

    /**
     * Forwards an event to the matching {@link AdEventTracker} handler.
     *
     * @param eventName the event name
     * @param data the event data; a copy is forwarded
     */
    @Override
    public void sendEvent(final String eventName, JSONObject data) {
        data = getAgent().copyJSONObject(data);

        if (eventName.equals(EncodedStrings.encodedText70)) {
            adEventSender.resetTimer();
        } else if (eventName.equals(EncodedStrings.encodedText71)) {
            adEventSender.onAdDisplayed(data);
        } else if (eventName.equals(EncodedStrings.encodedText72)) {
            adEventSender.onAdFetched(data);
        } else if (eventName.equals(EncodedStrings.encodedText73)) {
            adEventSender.onAdRequested(data);
        } else if (eventName.equals(EncodedStrings.encodedText74)) {
            adEventSender.onAdLoadDelayed(data);
        } else if (eventName.equals(EncodedStrings.encodedText82)) {
            adEventSender.onAdError(data);
        } else if (eventName.equals(EncodedStrings.encodedText83)) {
            adEventSender.onAdFailed(data);
        } else if (eventName.equals(EncodedStrings.encodedText75)) {
            adEventSender.onAdLoaded(data);
        } else if (eventName.equals(EncodedStrings.encodedText76)) {
            adEventSender.onAdLoadStarted(data);
        } else if (eventName.equals(EncodedStrings.encodedText77)) {
            adEventSender.onAdImpression(data);
        } else if (eventName.equals(EncodedStrings.encodedText78)) {
            adEventSender.onAdExpired(data);
        } else if (eventName.equals(EncodedStrings.encodedText79)) {
            adEventSender.onAdPrefetched(data);
        } else if (eventName.equals(EncodedStrings.encodedText80)) {
            adEventSender.onAdClicked(data);
        } else if (eventName.equals(EncodedStrings.encodedText81)) {
            adEventSender.onAdClosed(data);
        } else if (eventName.equals(EncodedStrings.encodedText84)) {
            adEventSender.onAdCompleted(data);
        } else if (eventName.equals(EncodedStrings.encodedText85)) {
            adEventSender.onAdPlayed(data);
        } else if (eventName.equals(EncodedStrings.encodedText86)) {
            adEventSender.onAdVisible(data);
        } else if (eventName.equals(EncodedStrings.encodedText87)) {
            adEventSender.onAdLoadSucceeded(data);
        } else if (eventName.equals(EncodedStrings.encodedText89)) {
            adEventSender.onAdSkipped(data);
        } else if (eventName.equals(EncodedStrings.encodedText90)) {
            adEventSender.onAdLoadCancelled(data);
        } else if (eventName.equals(EncodedStrings.encodedText91)) {
            adEventSender.onAdMuted(data);
        } else if (eventName.equals(EncodedStrings.encodedText94)) {
            adEventSender.onAdUnmuted(data);
        } else if (eventName.equals(EncodedStrings.encodedText95)) {
            adEventSender.onAdReplayed(data);
        } else if (eventName.equals(EncodedStrings.encodedText93)) {
            adEventSender.onAdStalled(data);
        } else if (eventName.equals(EncodedStrings.encodedText92)) {
            adEventSender.onAdBuffering(data);
        } else if (eventName.equals(EncodedStrings.encodedText96)) {
            adEventSender.onAdRefreshed(data);
        } else if (eventName.equals(EncodedStrings.encodedText98)) {
            adEventSender.onAdCached(data);
        } else if (eventName.equals(EncodedStrings.encodedText97)) {
            adEventSender.onAdExpanded(data);
        }
    }

    /**
     * Registers a local event listener for a callback key, wrapped in a forwarder.
     *
     * @param callbackKey the name of the event to subscribe to
     * @param listener the listener to register
     */
    @Override
    public void registerForEvent(String callbackKey, LocalEvent listener) {
        registerForEventOnMainThread(callbackKey, new LocalEventForwarder(this, listener));
    }

    /**
     * Stores {@code listener} for {@code callbackKey}, replacing any earlier one.
     *
     * @param callbackKey the name of the event to subscribe to
     * @param listener the listener to register
     */
    @Override
    public synchronized void registerForEventOnMainThread(String callbackKey, LocalEvent listener) {
        eventListeners.put(callbackKey, listener);
    }

    /** Unregisters the connector from all local events. */
    public synchronized void unregisterFromAllEvents() {
        eventListeners.clear();
        LifecycleTracker.getInstance().removeListener(this);
    }

    /**
     * Combines two view ad listeners: {@code defaultListener} is called directly,
     * {@code listener} on the connector thread. Null listeners are replaced by
     * {@link ViewAdListener} instances.
     */
    private IViewAdListener wrapViewAdListener(final IViewAdListener listener, final IViewAdListener defaultListener) {

        final IViewAdListener viewListener = listener != null ? listener : new ViewAdListener();

        final IViewAdListener secondaryListener = defaultListener != null ? defaultListener : new ViewAdListener();

        return new IViewAdListener() {
            @Override
            public final void onViewAttached(final JSONObject adData, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                secondaryListener.onViewAttached(adData, view, activity);

                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        viewListener.onViewAttached(adData, view, activity);
                    }
                });
            }

            @Override
            public final void onAdDisplayed(final JSONObject adData, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                secondaryListener.onAdDisplayed(adData, view, activity);

                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        viewListener.onAdDisplayed(adData, view, activity);
                    }
                });
            }

            @Override
            public final void onAdClicked(final JSONObject adData, Object viewObject, final Object extras, Object activityObject) {
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                secondaryListener.onAdClicked(adData, view, extras, activity);

                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        viewListener.onAdClicked(adData, view, extras, activity);
                    }
                });
            }

            @Override
            public final void onAdClosed(final JSONObject adData, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                secondaryListener.onAdClosed(adData, view, activity);

                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        viewListener.onAdClosed(adData, view, activity);
                    }
                });
            }

            @Override
            public final void onCustomEvent(final JSONObject adData, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                secondaryListener.onCustomEvent(adData, view, activity);

                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        viewListener.onCustomEvent(adData, view, activity);
                    }
                });
            }

            @Override
            public final void onAdClickedFromJs(final JSONObject adData, Object viewObject, final Object extras, Object activityObject) {
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                secondaryListener.onAdClickedFromJs(adData, view, extras, activity);

                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        viewListener.onAdClickedFromJs(adData, view, extras, activity);
                    }
                });
            }

            @Override
            public final void onAdDisplayedExtra(final JSONObject adData, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                secondaryListener.onAdDisplayedExtra(adData, view, activity);

                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        viewListener.onAdDisplayedExtra(adData, view, activity);
                    }
                });
            }

            @Override
            public final void onWebChromeClientEvent(final JSONObject adData, Object viewObject, final Object extras, Object activityObject) {
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                secondaryListener.onWebChromeClientEvent(adData, view, extras, activity);

                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        viewListener.onWebChromeClientEvent(adData, view, extras, activity);
                    }
                });
            }
        };
    }

    /**
     * Handles a callback by posting it to the connector thread.
     *
     * @param callbackRunnable the callback to run
     */
    @Override
    public void onCallbackReceived(CallbackSafeRunnable callbackRunnable) {
        onCallbackReceived(callbackRunnable, false);
    }

    /**
     * Handles a callback by posting it to the connector thread; when
     * {@code isMainThread} is set, it is first posted to the main thread.
     *
     * @param callbackRunnable the callback to run
     * @param isMainThread whether to go through the main thread first
     */
    @Override
    public void onCallbackReceived(final CallbackSafeRunnable callbackRunnable, boolean isMainThread) {
        try {
            if (isMainThread) {
                postOnMainThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        postOnConnectorThread(callbackRunnable);
                    }
                });
                return;
            }
            postOnConnectorThread(callbackRunnable);
        } catch (Throwable e) {
            // failures while posting are ignored
        }
    }

    /**
     * Run the delegate on main thread.
     *
     * @param safeRunnable the delegate callback to run.
     */
    @Override
    public void runOnMainThread(SafeRunnable safeRunnable) { ThreadPoster.runOnMainThread(safeRunnable); }

    /** Posts the delegate to the main thread. */
    @Override
    public void postOnMainThread(SafeRunnable safeRunnable) { ThreadPoster.postToMainThread(safeRunnable); }

    /**
     * Post the delegate on main thread.
     *
     * @param safeRunnable the delegate callback to run.
     * @param delay the delay.
     */
    @Override
    @Deprecated
    public void postDeplayedOnMainThread(SafeRunnable safeRunnable, long delay) {
        ThreadPoster.postDelayedOnMain(safeRunnable, delay);
    }

    /** @see #postDeplayedOnMainThread */
    @Override
    public void postDelayedOnMainThread(SafeRunnable safeRunnable, long delay) {
        ThreadPoster.postDelayedOnMain(safeRunnable, delay);
    }

    /**
     * Runs the delegate right away when already on the connector thread,
     * otherwise posts it there.
     *
     * @param safeRunnable the delegate callback to run.
     */
    @Override
    public void runOnConnectorThread(SafeRunnable safeRunnable) {
        if (Looper.myLooper() == getAgent().getConnectorHandler().getLooper()) {
            safeRunnable.run();
        } else {
            postOnConnectorThread(safeRunnable);
        }
    }

    /** @see #runOnConnectorThread */
    @Override
    public void postOnConnectorThread(SafeRunnable safeRunnable) { getAgent().getConnectorHandler().post(safeRunnable); }

    /**
     * Post the delegate on the connector handler.
     *
     * @param safeRunnable the delegate callback to run.
     * @param delay the delay in milliseconds.
     */
    @Override
    public void postDelayedOnConnectorThread(SafeRunnable safeRunnable, long delay) {
        getAgent().getConnectorHandler().postDelayed(safeRunnable, delay);
    }

    /** @return the connector's web view JavaScript */
    @Override
    public String getWebViewJs() { return getConnector().getWebViewJs(); }

    /**
     * Calls a JavaScript function through the connector.
     *
     * @param callback the callback, wrapped before being passed on
     * @param functionName JS function name
     * @param args JS function arguments
     */
    @Override
    public void callUtilsJsFunction(JsCallback callback, String functionName, Object... args) {

        getConnector().callUtilsJsFunction(new JsCallbackForwarder(this, callback), functionName, args);
    }

    /**
     * @return the connector's remote config
     */
    @Override
    public JSONObject getRemoteConfig() { return getConnector().getRemoteConfig(); }

    /**
     * @return the {@code REMOTE_CONF_REGEX_KEY} object from remote config, if it exists, otherwise
     *         returns empty JSONObject
     */
    @Override
    public JSONObject getConfigRegexJson() {
        return getRemoteConfig().has(REMOTE_CONF_REGEX_KEY) ?
                getRemoteConfig().optJSONObject(REMOTE_CONF_REGEX_KEY) :
                new JSONObject();
    }

    /**
     * @param key a subkey of {@link #getConfigRegexJson()}
     * @return the JSONArray found under {@code key}, or
     *         an empty JSONArray if no subkey is found
     */
    @Override
    public JSONArray getConfigRegexArray(String key) {
        return getConfigRegexJson().has(key) ?
                getConfigRegexJson().optJSONArray(key) :
                new JSONArray();
    }

    /**
     * @return the {@code REMOTE_CONF_QUERY_PARAMS_KEY} object from remote config, if it exists, otherwise
     *         returns empty JSONObject
     */
    @Override
    public JSONObject getConfigQueryParamsJson() {
        return !getRemoteConfig().has(REMOTE_CONF_QUERY_PARAMS_KEY) ?
                new JSONObject() :
                getRemoteConfig().optJSONObject(REMOTE_CONF_QUERY_PARAMS_KEY);
    }

    /**
     * @param key a subkey of {@link #getConfigQueryParamsJson()}
     * @return the JSONArray found under {@code key}, or
     *         an empty JSONArray if no subkey is found
     */
    @Override
    public JSONArray getConfigQueryParamArray(String key) {
        return getConfigQueryParamsJson().has(key) ?
                getConfigQueryParamsJson().optJSONArray(key) :
                new JSONArray();
    }

    /**
     * @return the {@code REMOTE_CONF_KEY_KEYS} object from {@link #getRemoteConfig()}, if it exists, otherwise
     *         returns empty JSONObject
     */
    @Override
    public JSONObject getConfigKeysJson() {
        return (!getRemoteConfig().has(REMOTE_CONF_KEY_KEYS)) ?
                new JSONObject() :
                getRemoteConfig().optJSONObject(REMOTE_CONF_KEY_KEYS);
    }

    /**
     * @param key a {@link #getConfigKeysJson()} subkey
     * @return the JSONArray found under {@code key}, or
     *         an empty JSONArray if no subkey is found
     */
    @Override
    public JSONArray getConfigKeyArray(String key) {
        return (!getConfigKeysJson().has(key)) ? new JSONArray() : getConfigKeysJson().optJSONArray(key);
    }

    /**
     * Returns the value for the first key of the configured key array found in the JSON.
     *
     * @param json JSONObject
     * @param keyArrayKey name of the key array in the config
     * @return the value for the first matching key in the JSON
     */
    @Override
    public String getFirstValueForArrayKey(JSONObject json, String keyArrayKey) {
        return json.optString(getAgent().getFirstKey(json, getConfigKeyArray(keyArrayKey)));
    }

    /**
     * Retrieves the first match for the given value from a configured regex array.
     *
     * @param data target string
     * @param regexArrayKey name of the regex array in the config
     * @return the first match for the given value
     */
    @Override
    public String getFirstMatchForRegexArrayKey(String data, String regexArrayKey) {
        return getAgent().getFirstRegexMatch(data, getConfigRegexArray(regexArrayKey));
    }

    /** @see IAgent#matchesOne */
    @Override
    public boolean matchesOneFromRegexJson(String data, String regexArrayKey) {
        return getAgent().matchesOne(data, getConfigRegexJson().optJSONArray(regexArrayKey));
    }

    /**
     * Returns the first query param of the url that matches the configured key array.
     *
     * @param url String which contains the url to search the query param in.
     *
     * @param keyArrayKey name of the query param array in the config
     * @return the first matching query param
     */
    @Override
    public String getFirstQueryParamForArrayKey(String url, String keyArrayKey) {
        return getAgent().getFirstQueryParam(url, getConfigQueryParamArray(keyArrayKey));
    }

    /**
     * Replaces the click listener of {@code view} on the main thread.
     *
     * @param view the view to modify
     * @param forwarder the click listener to set on the view
     */
    @Override
    public void replaceOnClickListener(final View view, final View.OnClickListener forwarder) {
        runOnMainThread(new ClickListenerReplacer(this, view, forwarder));
    }

    /**
     * Replaces the touch listener of {@code view} on the main thread.
     *
     * @param view the view to modify
     * @param forwarder the touch listener to set on the view
     */
    @Override
    public void replaceOnTouchListener(final View view, final View.OnTouchListener forwarder) {
        runOnMainThread(new TouchListenerReplacer(this, view, forwarder));
    }

    /**
     * Replaces the media completion listener of {@code view} on the main thread.
     *
     * @param view the view to modify
     * @param forwarder the completion listener to set
     */
    @Override
    public void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener forwarder) {
        runOnMainThread(new ViewCompletionReplacer(this, view, forwarder));
    }

    /**
     * Replaces the completion listener of {@code mediaPlayer} on the main thread.
     *
     * @param mediaPlayer the mediaPlayer to modify
     * @param forwarder the completion listener to set
     */
    @Override
    public void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener forwarder) {
        runOnMainThread(new MediaCompletionReplacer(this, mediaPlayer, forwarder));
    }

    /**
     * Replaces the media prepared listener of {@code view} on the main thread.
     *
     * @param view the view to modify
     * @param forwarder the prepared listener to set
     */
    @Override
    public void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener forwarder) {
        runOnMainThread(new PreparedListenerReplacer(this, view, forwarder));
    }

    /** @see #getObject(java.lang.Class, Object, FieldDefinition, Object) */
    @Override
    public <T> T getObject(Class type, FieldDefinition def) { return (T) getObject(type, def, (Object) null); }

    /** @see IAgent#getObject(Class, Object, FieldDefinition, Object) */
    @Override
    public <T> T getObject(Class type, FieldDefinition def, T fallback) {
        return getObject(type, null, def, fallback);
    }
    /** @see #getObject(java.lang.Class, Object, FieldDefinition, Object) */
    @Override
    public <T> T getObject(Class type, Object source, FieldDefinition def) {
        return getObject(type, source, def, null);
    }

    /**
     * Looks up an object through the agent; on failure reports an integration
     * error and returns {@code fallback}.
     *
     * @see IAgent#getObject(Class, Object, FieldDefinition, Object)
     */
    @Override
    public <T> T getObject(Class type, Object source, FieldDefinition def, T fallback) {
        try {
            return getAgent().getObject(type, source, def, fallback);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decryptString(14, '\u93ec', 34).intern(),
                    decryptString(48, '\ufe61', 14).intern() + def.getTypeToFind() +
                            decryptString(62, '\0', 11).intern() + type + decryptString(73, '\0', 6).intern(),
                    getConnector().getConnectorDisplayName(),
                    e
            );
            return fallback;
        }
    }

    static final class ViewAttachedHolder<K, T> {
        ConnectorAdHandler outer;
        private ViewAttachedHolder() {}
        ViewAttachedHolder(ConnectorAdHandler outer) { this.outer = outer; }
    }

    static final class DisplayedHolder<K, T> {
        ConnectorAdHandler outer;
        private DisplayedHolder() {}
        DisplayedHolder(ConnectorAdHandler outer) { this.outer = outer; }
    }

    static final class DisplayedExtraHolder<K, T> {
        ConnectorAdHandler outer;
        private DisplayedExtraHolder() {}
        DisplayedExtraHolder(ConnectorAdHandler outer) { this.outer = outer; }
    }

    static final class ClickedHolder<K, T> {
        ConnectorAdHandler outer;
        private ClickedHolder() {}
        ClickedHolder(ConnectorAdHandler outer) { this.outer = outer; }
    }

    static final class ClickedFromJsHolder<K, T> {
        ConnectorAdHandler outer;
        private ClickedFromJsHolder() {}
        ClickedFromJsHolder(ConnectorAdHandler outer) { this.outer = outer; }
    }

    static final class ClosedHolder<K, T> {
        ConnectorAdHandler outer;
        private ClosedHolder() {}
        ClosedHolder(ConnectorAdHandler outer) { this.outer = outer; }
    }

    static final class CustomEventHolder<K, T> {
        ConnectorAdHandler outer;
        private CustomEventHolder() {}
        CustomEventHolder(ConnectorAdHandler outer) { this.outer = outer; }
    }

    static final class WebChromeClientEventHolder<K, T> {
        ConnectorAdHandler outer;
        private WebChromeClientEventHolder() {}
        WebChromeClientEventHolder(ConnectorAdHandler outer) { this.outer = outer; }
    }

    private void dispatchLocalEvent(String eventName, Activity activity, Bundle savedInstanceState) {
        LocalEvent observer = eventListeners.get(eventName);
        if (observer != null) {
            observer.onEvent(new JSONObject(), activity, savedInstanceState);
        }
    }

    /**
     * Fires the local event registered under {@code keyPrefix}, a separator and
     * {@code eventName}, passing the view and one extra value.
     */
    void sendAdEvent(String keyPrefix, String eventName, JSONObject data, View view, Object extra) {
        LocalEvent event = eventListeners.get(keyPrefix + decryptString(79, '\0', 1).intern() + eventName);
        if (event != null) {
            event.onEvent(data, view, extra);
        }
    }

    /**
     * Fires the local event registered under {@code keyPrefix}, a separator and
     * {@code eventName}, passing the view and two extra values.
     */
    void sendAdEvent(String keyPrefix, String eventName, JSONObject data, View view, Object extra, Object secondExtra) {
        LocalEvent event = eventListeners.get(keyPrefix + decryptString(79, '\0', 1).intern() + eventName);
        if (event != null) {
            event.onEvent(data, view, extra, secondExtra);
        }
    }

    /** @see AppStateListener#onAppSentToBackground */
    @Override
    public void onAppSentToBackground(Activity activity) {
        dispatchLocalEvent(EVENT_APP_TO_BACKGROUND, activity, null);
    }
    /** @see AppStateListener#onAppReturnedToForeground */
    @Override
    public void onAppReturnedToForeground(Activity activity) {
        dispatchLocalEvent(EVENT_APP_TO_FOREGROUND, activity, null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        dispatchLocalEvent(EVENT_ACTIVITY_CREATED, activity, bundle);

    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_STARTED, activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_RESUMED, activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_PAUSED, activity, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_STOPPED, activity, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatchLocalEvent(EVENT_ACTIVITY_SAVE_INSTANCE_STATE, activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_DESTROYED, activity, null);
    }

    final JSONObject createEventJson(Activity activity) {
        JSONObject json = new JSONObject();
        try {
            json.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            json.put(EVENT_KEY_IV, getConnector().getConnectorVersion());
            json.put(EVENT_KEY_SIV, getConnector().getFullSdkVersion());
            json.put(decryptString(80, '\u22ef', 7).intern(), activity.getClass().getName());
        } catch (JSONException e) {
            LogUtils.LogError(decryptString(14, '\u93ec', 34).intern(), decryptString(95, '\0', 30).intern());
        }

        return json;
    }

    /**
     * Builds a string of {@code length} chars from the encoded table,
     * starting at {@code offset}.
     */
    static String decryptString(int offset, char key, int length) {
        char[] out = new char[length];
        int index = 0;
        while (index < length) {
            out[index] = (char) (encodedTable[offset + index] ^ index * encodingKey ^ key);
            index++;
        }
        return new String(out);
    }
}
