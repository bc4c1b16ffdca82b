package com.dralatec.traceback.events;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for a tracker that observes web views
 */
public abstract class WebViewTracker<T> extends DelegatingAdListener implements View.OnLayoutChangeListener {

    // Source table for the obfuscated string constants read by decode()
    private static char[] encodedChars = {};

    private List<WebViewListener> listeners = new ArrayList<WebViewListener>();
    private Map<WebView, WebViewEventDispatcher> viewStates = new WeakHashMap<WebView, WebViewEventDispatcher>();
    WebViewEventDispatcher primaryView;
    private boolean trackingEnabled;
    private boolean reportErrors;
    private ScriptInjector injector;
    boolean scriptEnabled;

    private String scriptName;
    List<String> urlPrefixes;

    /**
     * @return the first web view being observed, or <code>null</code> if none
     */
    public final WebView getWebView() {
        return primaryView == null ? null : primaryView.getWebView();
    }

    @Override
    public void onAdDisplayed(JSONObject ad, Object clientWrapper, Object extra) {
        WebView view = (WebView) clientWrapper;

        addVisibilityFlag(ad, view, (T) extra);
    }

    @Override
    public void onAdDisplayedExtra(JSONObject ad, Object clientWrapper, Object extra) {
        WebView view = (WebView) clientWrapper;
        ad.remove(TrackerParams.KEY_STRIPPED);
        super.onAdDisplayedExtra(ad, view, extra);
    }

    /**
     * Establish main observer state: the script injector, the URL prefixes that count
     * as clicks, and the flags that control injection and click reporting.
     */
    final void configure(String webViewInterfaceName,
                         String webViewContent,
                         List<String> allowedUrlPrefixes,
                         boolean trackWebViewEvents,
                         boolean reportErrorsToDralatec,
                         boolean injectScript) {
        trackingEnabled = trackWebViewEvents;
        reportErrors = reportErrorsToDralatec;
        injector = new ScriptInjector(webViewContent, webViewInterfaceName);
        scriptEnabled = injectScript;
        urlPrefixes = allowedUrlPrefixes;
    }

    /**
     * Detach the layout listener and the registered listeners from the observed web views
     * and forget all of them
     */
    public final void detachAll() {
        for (WebView webView : this.viewStates.keySet()) {
            webView.removeOnLayoutChangeListener(this);
            WebViewEventDispatcher webViewEventDispatcher = this.viewStates.get(webView);
            for (WebViewListener webViewListener : this.listeners) {
                webViewEventDispatcher.removeListener(webViewListener);
            }
        }
        this.listeners.clear();
        this.primaryView = null;
        this.viewStates.clear();
    }

    /**
     * Attach to a new web view, if it wasn't attached before.
     * Doesn't affect the original WebView that was attached.
     *
     * @param view the web view
     */
    public final void attachTo(WebView view) {
        if (view != null && !this.viewStates.containsKey(view)) {
            WebViewEventDispatcher dispatcher = WebViewEventDispatcher.getInstance(view,
                    decode(true, "", new int[]{}).intern(), this.reportErrors);
            if (this.primaryView == null) {
                this.primaryView = dispatcher;
            }
            this.viewStates.put(view, dispatcher);
            WebViewTracker$2 listener = new WebViewTracker$2(this);
            this.listeners.add(listener);
            dispatcher.addListener(listener);
            injectIfNeeded(view);
            view.addOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            if (v instanceof WebView) {
                WebView webView = (WebView) v;
                if (this.viewStates.containsKey(webView)) {
                    injectIfNeeded(webView);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.logError(decode(true, null, new int[]{}).intern(),
                    decode(false, "", new int[]{}).intern(), th, false);
        }
    }

    /**
     * Attach to specific web views
     *
     * @param webViews the web views to attach to
     */
    public final void attachAll(List<WebView> webViews) {
        if (webViews != null) {
            Iterator<WebView> iterator = webViews.iterator();
            while (iterator.hasNext()) {
                attachTo(iterator.next());
            }
        }
    }

    abstract T resolveExtra(WebView webView);

    void injectIfNeeded(WebView view) {
        WebViewEventDispatcher webViewEventDispatcher = this.viewStates.get(view);
        if (!this.trackingEnabled || webViewEventDispatcher == null) {
            return;
        }
        if (webViewEventDispatcher.isAttached()) {
            this.injector.injectScript(view);
        }
    }

    static JSONObject parseMessage(String data) {
        try {
            if (data.startsWith(decode(true, "", new int[]{}).intern())) {
                String decoded = URLDecoder.decode(data.substring(1), decode(true, "", new int[]{}).intern());
                if (!TextUtils.isEmpty(decoded)) {
                    return new JSONObject(decoded);
                }
            }
        } catch (Exception e) {
            LogUtils.LogError(decode(true, null, new int[]{}).intern(),
                    decode(false, "", new int[]{}).intern(), e);
        }
        return new JSONObject();
    }

    public final void setScriptName(String name) {
        this.scriptName = name;
    }

    @Override
    public final String toKeyString(Object clientWrapper) {
        return this.scriptName;
    }

    /**
     * Add the visibility flag to a provided {@link JSONObject} and report the display
     *
     * @param data          the events JSON parameters
     * @param clientWrapper the web view to which the receiver is listening
     * @param extra         the event's extra data
     */
    public final void addVisibilityFlag(JSONObject data, WebView clientWrapper, T extra) {
        if (clientWrapper != null) {
            try {
                data.put(TrackerParams.KEY_VISIBLE, clientWrapper.getWindowToken() != null);
            } catch (JSONException ignored) {
            }
        }
        super.onAdDisplayed(data, clientWrapper, extra);
    }

    private static String decode(boolean reverse, String mask, int[] params) {
        try {
            byte[] maskBytes = null;
            if (mask != null) {
                maskBytes = mask.getBytes("");
            }
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = new char[length];
            System.arraycopy(encodedChars, offset, source, 0, length);
            char[] unmasked;
            if (maskBytes != null) {
                unmasked = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (maskBytes[i] == 1) {
                        unmasked[i] = (char) ((source[i] << 1) + 1 - previous);
                    } else {
                        unmasked[i] = (char) ((source[i] << 1) - previous);
                    }
                    previous = unmasked[i];
                }
            } else {
                unmasked = source;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(unmasked, 0, copy, 0, length);
                int split = length - rotation;
                System.arraycopy(copy, 0, unmasked, split, rotation);
                System.arraycopy(copy, rotation, unmasked, 0, split);
            }
            char[] result;
            if (reverse) {
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = unmasked[length - i - 1];
                }
            } else {
                result = unmasked;
            }
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    result[i] -= shift;
                }
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
