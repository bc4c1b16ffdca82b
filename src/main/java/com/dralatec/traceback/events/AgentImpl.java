/*
 * Implements the agent interface the connectors call. It owns a background HandlerThread whose
 * handler runs connector work and is given to the AdEventTracker that sends ad events. The
 * remaining calls are forwarded to JsonHelper, UrlUtils, the FieldFinder from ServiceHolder,
 * ViewFinder, LifecycleTracker, FrameDispatcher, ErrorLogger, ValueLoader and a shared JsBridge.
 * The handler and the event sender are ready once the constructor returns.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.OnValueReceivedListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The agent the connectors work through: the connector thread, the ad event sender, the remote
 * values, and the JSON, reflection and view helpers of the SDK.
 */
final class AgentImpl implements IAgent {
    private ValueLoader valueLoader;
    private SettingsManager settings;
    private HandlerThread connectorThread;
    private Handler connectorHandler;
    private AdEventTracker adEventSender;
    private ServiceHolder services = new ServiceHolder();
    private JsBridge jsBridge;

    AgentImpl(Context context, ValueLoader valueLoader, EventTracker tracker, SettingsManager settings) {
        this.valueLoader = valueLoader;
        this.settings = settings;
        // The thread must be started before its looper is read. getLooper waits until the looper
        // exists, so the handler is bound to this thread.
        this.connectorThread = new HandlerThread(AgentImpl.class.getSimpleName());
        this.connectorThread.start();
        this.connectorHandler = new Handler(connectorThread.getLooper());
        this.adEventSender = new AdEventTracker(context, connectorHandler, tracker, settings);
        this.jsBridge = new JsBridge(context);
    }

    @Override
    public AdEventTracker getAdEventSender() {
        return adEventSender;
    }

    @Override
    public Handler getConnectorHandler() {
        return connectorHandler;
    }

    @Override
    public void shutdown() {
        // quitSafely still runs messages that are already due. Messages posted afterwards are not
        // delivered.
        connectorThread.quitSafely();
    }

    @Override
    public void setupFrameListener(FrameListener listener) {
        FrameDispatcher.getInstance().register();
        FrameDispatcher.getInstance().addListener(listener);
    }

    @Override
    public void removeFrameListener(FrameListener listener) {
        FrameDispatcher.getInstance().removeListener(listener);
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json) {
        return JsonHelper.copyJson(json, false);
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json, boolean strip) {
        return JsonHelper.copyJson(json, strip);
    }

    @Override
    public void copyJSONEntries(JSONObject dest, JSONObject source) {
        JsonHelper.merge(dest, source);
    }

    @Override
    public String getFirstKey(JSONObject json, JSONArray keys) {
        return JsonHelper.firstPresentKey(json, keys);
    }

    @Override
    public String getFirstRegexMatch(String data, JSONArray regexes) {
        return UrlUtils.findFirstInArray(data, regexes);
    }

    @Override
    public boolean matchesOne(String data, JSONArray regexes) {
        return JsonHelper.matchesAny(data, regexes);
    }

    @Override
    public String getFirstQueryParam(String url, JSONArray names) {
        return UrlUtils.findFirstMatchingValue(url, names);
    }

    @Override
    public String extractPackageNameFromString(String data) {
        return UrlUtils.getHost(data);
    }

    @Override
    public <T> T getObject(Class type, Object source, FieldDefinition definition, T fallback) throws Exception {
        // The field is looked up on the given type, not on the source's class, and then read from
        // source. A missing field and a null value both give fallback. The cast to T is unchecked,
        // so a wrong type fails only where the caller uses the result.
        Field field = services.getFieldFinder().findField(type, definition);
        if (field == null) {
            return fallback;
        }
        field.setAccessible(true);
        Object value = field.get(source);
        return value != null ? (T) value : fallback;
    }

    @Override
    public Field[] getFields(Object object, boolean searchInSuperclass) {
        return FieldFinder.getAllFields(object.getClass(), searchInSuperclass, -1);
    }

    @Override
    public Field getFirstFieldOfType(Class clazz, Class type, int modifiers, int depth) {
        // Superclasses are searched only for a positive depth, and depth is passed on unchanged.
        return services.getFieldFinder().findFieldByType(clazz, type, 0, false, modifiers, 0, depth > 0, depth);
    }

    @Override
    public Field getFirstFieldOfType(Object object, Class type) {
        // Unlike the Class overload, this one searches the object's runtime class and always
        // includes superclasses.
        return services.getFieldFinder().findFieldByType(object.getClass(), type, 0, false, 0, 0, true, -1);
    }

    @Override
    public Field getFirstFieldWithPrefix(Class clazz, String prefix) {
        return services.getFieldFinder().findFieldByTypePrefix(clazz, prefix);
    }

    @Override
    public String getFirstString(Class clazz, String valuePattern) {
        return FieldFinder.findStringField(clazz, valuePattern);
    }

    @Override
    public Activity getCurrentActivity() {
        return LifecycleTracker.getInstance().getCurrentActivity();
    }

    @Override
    public WebView getAdWebViewFromActivity(Activity activity, int viewId, String classNamePrefix) {
        List<WebView> webViews = new ArrayList<WebView>();
        ViewFinder.findViewsById(activity, WebView.class, viewId, classNamePrefix, true, false,
                new ArrayList<Integer>(), webViews);
        // Only the first matching WebView is returned, or null when none matches.
        return webViews.isEmpty() ? null : webViews.get(0);
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable) {
        // The overload that takes data goes through ErrorLogger.logWithJson instead of
        // reportError.
        ErrorLogger.reportError(tag, message, integration, throwable);
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable,
                                        JSONObject data) {
        ErrorLogger.logWithJson(tag, message, integration, throwable, data);
    }

    @Override
    public void replaceOnClickListener(View view, View.OnClickListener listener) {
        // View offers no getter for its click listener, so FieldFinder reads it. If the listener
        // is already a ChainedClickListener, the view is left as it is: repeated calls do not nest
        // wrappers, but the new listener is then not added.
        View.OnClickListener original = services.getFieldFinder().getClickListener(view);
        if (!(original instanceof ChainedClickListener)) {
            view.setOnClickListener(new ChainedClickListener(original, listener));
        }
    }

    @Override
    public void replaceOnTouchListener(View view, final View.OnTouchListener listener) {
        // Each call wraps whatever listener is present, so a second call on the same view nests
        // the wrappers and both added listeners run.
        final View.OnTouchListener original = services.getFieldFinder().getTouchListener(view);
        // The added listener sees the touch first; the original one decides whether it is consumed
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.onTouch(v, event);
                // With no original listener this returns false, so the touch is not consumed.
                return original != null && original.onTouch(v, event);
            }
        });
    }

    @Override
    public void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener) {
        // Both overloads use the same FieldFinder setter. They differ only in the class passed:
        // VideoView for a view, MediaPlayer for a player.
        services.getFieldFinder().setCompletionListener(VideoView.class, view, listener);
    }

    @Override
    public void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener) {
        services.getFieldFinder().setCompletionListener(MediaPlayer.class, mediaPlayer, listener);
    }

    @Override
    public void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener) {
        services.getFieldFinder().setPreparedListener(view, listener);
    }

    @Override
    public String getWebViewJs(String platform, String webViewId, OnValueReceivedListener listener) {
        // The three script and config getters map in order onto ValueLoader's fetchValue,
        // fetchDefault and fetchAlternate. Each returns the loader's result and passes the
        // listener on.
        return valueLoader.fetchValue(platform, webViewId, listener);
    }

    @Override
    public String getUtilsJs(String platform, String webViewId, OnValueReceivedListener listener) {
        return valueLoader.fetchDefault(platform, webViewId, listener);
    }

    @Override
    public String getConfig(String platform, String webViewId, OnValueReceivedListener listener) {
        return valueLoader.fetchAlternate(platform, webViewId, listener);
    }

    @Override
    public JSONObject getCommonConfig() {
        return JsonHelper.copyJson(settings.getConfig(), false);
    }

    @Override
    public JsContext createJsContext(String jsSource) {
        // Each call builds a new context around the single JsBridge made in the constructor, so
        // all contexts share that bridge.
        return new JsContextImpl(jsBridge, jsSource);
    }
}
