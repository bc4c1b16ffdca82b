package com.dralatec.traceback;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.events.AdEventTracker;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services the SDK offers to its connectors: the ad event sink, the connector thread, remote
 * values, JSON, regex and reflection helpers, and listener replacement.
 */
public interface IAgent {

    /** @return the shared sink of ad events */
    AdEventTracker getAdEventSender();

    /** @return the handler of the connector thread */
    Handler getConnectorHandler();

    /** Stops the agent. */
    void shutdown();

    void setupFrameListener(FrameListener listener);

    void removeFrameListener(FrameListener listener);

    /** @return a deep copy of the JSON object */
    JSONObject copyJSONObject(JSONObject json);

    /** @return a deep copy of the JSON object; {@code strip} leaves out the stripped keys */
    JSONObject copyJSONObject(JSONObject json, boolean strip);

    /** Copies every entry of {@code source} into {@code dest}. */
    void copyJSONEntries(JSONObject dest, JSONObject source);

    /** @return the first key of {@code keys} that is present in {@code json} */
    String getFirstKey(JSONObject json, JSONArray keys);

    /** @return the first match in {@code data} of one of the regexes */
    String getFirstRegexMatch(String data, JSONArray regexes);

    /** @return whether {@code data} matches one of the regexes */
    boolean matchesOne(String data, JSONArray regexes);

    /** @return the value of the first of the query parameters present in the url */
    String getFirstQueryParam(String url, JSONArray names);

    /** @return the package name found in the string */
    String extractPackageNameFromString(String data);

    /**
     * Reads the field described by {@code definition} of {@code type} from {@code source}.
     *
     * @return the field's value, or {@code fallback}
     */
    <T> T getObject(Class type, Object source, FieldDefinition definition, T fallback) throws Exception;

    /** @return the fields of the object's class, and of its superclasses if {@code searchInSuperclass} */
    Field[] getFields(Object object, boolean searchInSuperclass);

    /**
     * @return the first field of {@code type} in {@code clazz}, with the modifiers {@code modifiers}
     * (0 for any), at the depth {@code depth}
     */
    Field getFirstFieldOfType(Class clazz, Class type, int modifiers, int depth);

    /** @return the first field of {@code type} in the object's class */
    Field getFirstFieldOfType(Object object, Class type);

    /** @return the first field of {@code clazz} whose type name starts with {@code prefix} */
    Field getFirstFieldWithPrefix(Class clazz, String prefix);

    /** @return the first String value of {@code clazz} that matches {@code valuePattern} */
    String getFirstString(Class clazz, String valuePattern);

    /** @return the activity in the foreground */
    Activity getCurrentActivity();

    /** @return the ad web view of the activity */
    WebView getAdWebViewFromActivity(Activity activity, int viewId, String classNamePrefix);

    /** Reports an error of the integration {@code integration}. */
    void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable);

    /** Reports an error of the integration {@code integration}, with detail data. */
    void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable,
                                 JSONObject data);

    void replaceOnClickListener(View view, View.OnClickListener listener);

    void replaceOnTouchListener(View view, View.OnTouchListener listener);

    void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener);

    /**
     * @return the cached web view JS; {@code listener} receives a newer value when one is fetched
     */
    String getWebViewJs(String platform, String webViewId, OnValueReceivedListener listener);

    /**
     * @return the cached utils JS; {@code listener} receives a newer value when one is fetched
     */
    String getUtilsJs(String platform, String webViewId, OnValueReceivedListener listener);

    /**
     * @return the cached connector config; {@code listener} receives a newer value when one is fetched
     */
    String getConfig(String platform, String webViewId, OnValueReceivedListener listener);

    /** @return the config shared by every connector */
    JSONObject getCommonConfig();

    /** @return a context that runs functions of the given JS source */
    JsContext createJsContext(String jsSource);
}
