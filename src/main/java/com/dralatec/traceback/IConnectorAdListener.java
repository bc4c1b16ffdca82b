/*
 * Declares what a connector's ad listener exposes: setup and teardown of its listeners, handlers
 * for ads in activities, window views and plain views, local event registration, work posted to
 * the main and connector threads, access to the connector's JS and remote config, and reflection
 * and listener replacement helpers. Several methods repeat, by name and parameter types, services
 * of IAgent and DralatecConnector. By the method comments, setupListeners runs on construction and
 * again when new JS arrives, so it may run more than once on one instance.
 */
package com.dralatec.traceback;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a connector's ad listener offers to the connector: ad handlers, local events, threads, JS,
 * remote config and reflection helpers.
 */
public interface IConnectorAdListener {

    /** Installs the listeners of the connector (called on construction and when new JS arrives). */
    void setupListeners();

    /** Registers the local events of the connector (called on construction). */
    void register();

    /** Removes the listeners of the connector. */
    void destroy();

    DralatecConnector getConnector();

    Context getContext();

    IAgent getAgent();

    void addEventExpander(ConnectorEventExpander expander);

    /**
     * These deprecated methods take only the JSON data; the setup ad handler methods below take
     * the same data plus a typed listener.
     */
    @Deprecated
    void setupActivityListener(JSONObject data);

    @Deprecated
    void removeActivityListener(JSONObject data);

    @Deprecated
    void setupWindowViewListener(JSONObject data);

    @Deprecated
    void removeWindowViewListener(JSONObject data);

    @Deprecated
    void setupViewListeners(JSONObject data);

    @Deprecated
    void setupViewListeners(JSONObject data, ViewFilter filter);

    @Deprecated
    void removeViewListeners(JSONObject data);

    void setupFrameListener(FrameListener listener);

    void removeFrameListener(FrameListener listener);

    /**
     * Each handler kind also has an overload with a second listener named fallback;
     * ActivityAdListener, whose callbacks do nothing, fits where a listener is required but none
     * is wanted.
     */
    void setupActivityAdHandler(JSONObject data, IActivityAdListener listener);

    void setupActivityAdHandler(JSONObject data, IActivityAdListener listener, IActivityAdListener fallback);

    /**
     * Window view and view handlers have their own clear methods, so each kind is cleared
     * separately.
     */
    void clearActivityAdHandlers();

    void setupWindowViewAdHandler(JSONObject data, IWindowViewAdListener listener);

    void setupWindowViewAdHandler(JSONObject data, IWindowViewAdListener listener, IWindowViewAdListener fallback);

    void clearWindowViewAdHandlers();

    void setupViewAdsHandler(JSONObject data, IViewAdListener listener);

    void setupViewAdsHandler(JSONObject data, IViewAdListener listener, IViewAdListener fallback);

    /**
     * Only the view variants take a ViewFilter.
     */
    void setupViewAdsHandler(JSONObject data, IViewAdListener listener, ViewFilter filter);

    void setupViewAdsHandler(JSONObject data, IViewAdListener listener, IViewAdListener fallback, ViewFilter filter);

    void clearViewAdsHandlers();

    JSONObject getCurrentJson();

    void setCurrentJson(JSONObject json);

    /** Sends an ad event of the given name. */
    void sendEvent(String eventName, JSONObject data);

    /**
     * The listener is a LocalEvent, which holds the BroadcastReceiver registered for it.
     */
    void registerForEvent(String callbackKey, LocalEvent listener);

    void registerForEventOnMainThread(String callbackKey, LocalEvent listener);

    /**
     * Takes an ad SDK callback wrapped in a CallbackSafeRunnable so it can be handed over to the
     * connector's own thread.
     */
    void onCallbackReceived(CallbackSafeRunnable callbackRunnable);

    void onCallbackReceived(CallbackSafeRunnable callbackRunnable, boolean isMainThread);

    void runOnMainThread(SafeRunnable safeRunnable);

    void postOnMainThread(SafeRunnable safeRunnable);

    /** @deprecated use {@link #postDelayedOnMainThread(SafeRunnable, long)} */
    @Deprecated
    void postDeplayedOnMainThread(SafeRunnable safeRunnable, long delay);

    void postDelayedOnMainThread(SafeRunnable safeRunnable, long delay);

    void runOnConnectorThread(SafeRunnable safeRunnable);

    void postOnConnectorThread(SafeRunnable safeRunnable);

    void postDelayedOnConnectorThread(SafeRunnable safeRunnable, long delay);

    /**
     * These three have the same signatures as DralatecConnector's getWebViewJs,
     * callUtilsJsFunction and getRemoteConfig.
     */
    String getWebViewJs();

    void callUtilsJsFunction(JsCallback callback, String functionName, Object... args);

    JSONObject getRemoteConfig();

    JSONObject getConfigRegexJson();

    JSONArray getConfigRegexArray(String key);

    JSONObject getConfigQueryParamsJson();

    JSONArray getConfigQueryParamArray(String key);

    JSONObject getConfigKeysJson();

    JSONArray getConfigKeyArray(String key);

    /**
     * Unlike IAgent's getFirstKey, getFirstRegexMatch, matchesOne and getFirstQueryParam, which
     * take a JSONArray, these take the name of an array key, like the key parameters of the config
     * array getters above.
     */
    String getFirstValueForArrayKey(JSONObject json, String keyArrayKey);

    String getFirstMatchForRegexArrayKey(String data, String regexArrayKey);

    boolean matchesOneFromRegexJson(String data, String regexArrayKey);

    String getFirstQueryParamForArrayKey(String url, String keyArrayKey);

    /**
     * Same names and parameter types as IAgent's replace methods.
     */
    void replaceOnClickListener(View view, View.OnClickListener forwarder);

    void replaceOnTouchListener(View view, View.OnTouchListener forwarder);

    void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener forwarder);

    void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener forwarder);

    void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener forwarder);

    <T> T getObject(Class type, FieldDefinition definition);

    <T> T getObject(Class type, FieldDefinition definition, T fallback);

    <T> T getObject(Class type, Object source, FieldDefinition definition);

    <T> T getObject(Class type, Object source, FieldDefinition definition, T fallback);
}
