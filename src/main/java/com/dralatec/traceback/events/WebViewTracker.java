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
    private Map<WebView, WebViewEventDispatcher> dispatchers = new WeakHashMap<WebView, WebViewEventDispatcher>();
    WebViewEventDispatcher primaryDispatcher;
    private boolean trackingEnabled;
    private boolean reportErrors;
    private ScriptInjector injector;
    boolean scriptEnabled;

    private String keyString;
    List<String> urlPrefixes;

    /**
     * @return the first web view being observed, or <code>null</code> if none
     */
    public final WebView getWebView() {
        return primaryDispatcher == null ? null : primaryDispatcher.getWebView();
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
        for (WebView webView : this.dispatchers.keySet()) {
            webView.removeOnLayoutChangeListener(this);
            WebViewEventDispatcher webViewEventDispatcher = this.dispatchers.get(webView);
            for (WebViewListener webViewListener : this.listeners) {
                webViewEventDispatcher.removeListener(webViewListener);
            }
        }
        this.listeners.clear();
        this.primaryDispatcher = null;
        this.dispatchers.clear();
    }

    /**
     * Attach to a new web view, if it wasn't attached before.
     * Doesn't affect the original WebView that was attached.
     *
     * @param view the web view
     */
    public final void attachTo(WebView view) {
        if (view != null && !this.dispatchers.containsKey(view)) {
            WebViewEventDispatcher dispatcher = WebViewEventDispatcher.getInstance(view,
                    decode(true, "", new int[]{}).intern(), this.reportErrors);
            if (this.primaryDispatcher == null) {
                this.primaryDispatcher = dispatcher;
            }
            this.dispatchers.put(view, dispatcher);
            DispatcherListener listener = new DispatcherListener(this);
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
                if (this.dispatchers.containsKey(webView)) {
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
        WebViewEventDispatcher webViewEventDispatcher = this.dispatchers.get(view);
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

    public final void setKeyString(String name) {
        this.keyString = name;
    }

    @Override
    public final String toKeyString(Object clientWrapper) {
        return this.keyString;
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

    private static final class DispatcherListener implements WebViewListener {
        // Source table and key for the obfuscated string constants read by decodeString()
        private static char[] charTable = {};
        private static long decodeKey = -4797379194671508132L;
        private WebViewTracker owner;

        DispatcherListener(WebViewTracker webViewTracker) {
            this.owner = webViewTracker;
        }

        /**
         * Handles a custom URL of the form <code>command?payload</code>
         *
         * @param clientWrapper the web view to which the receiver is listening
         * @param url           the URL of the request
         * @param param         the command and its URL-encoded payload
         */
        @Override
        public final void onCustomUrl(WebView clientWrapper, String url, String param) {
            String command = param.substring(0, param.indexOf('?'));
            String payload = param.substring(param.indexOf('?') + 1);
            if (command.equals(decodeString(6, '\0', 0).intern())) {
                this.owner.injectIfNeeded(clientWrapper);
            } else if (command.equals(decodeString(6, '\0', 6).intern())) {
                JSONObject message = WebViewTracker.parseMessage(payload);
                this.owner.addVisibilityFlag(message, clientWrapper, this.owner.resolveExtra(clientWrapper));
            } else if (command.equals(decodeString(6, '\u7db8', 12).intern())) {
                JSONObject message = WebViewTracker.parseMessage(payload);
                this.owner.onAdClickedFromJs(message, clientWrapper,
                        this.owner.primaryDispatcher == null ? null : this.owner.primaryDispatcher.getClientWrapper(),
                        this.owner.resolveExtra(clientWrapper));
            } else if (command.equals(decodeString(6, '\0', 18).intern())) {
                JSONObject message = WebViewTracker.parseMessage(payload);
                message.remove(TrackerParams.KEY_STRIPPED);
                this.owner.onCustomEvent(message, clientWrapper, this.owner.resolveExtra(clientWrapper));
            } else if (command.equals(decodeString(6, '\u8cf5', 24).intern())) {
                JSONObject message = WebViewTracker.parseMessage(payload);
                ErrorLogger.logWithExtra(message.optString(decodeString(6, '\u328b', 30).intern()),
                        message.optString(decodeString(6, '\u74ee', 36).intern()),
                        message.optString(decodeString(6, '\0', 42).intern()),
                        message.optString(decodeString(6, '\0', 48).intern()));
            }
        }

        /**
         * Reports a click for a URL about to be loaded, if it matches one of the allowed prefixes
         * (or any URL when no prefixes are configured)
         *
         * @param clientWrapper the web view to which the receiver is listening
         * @param url           the URL to load
         * @param isMainFrame   whether the URL is loaded in the main frame
         */
        @Override
        public final void onUrlLoading(WebView clientWrapper, String url, boolean isMainFrame) {
            if (!this.owner.scriptEnabled) {
                return;
            }
            if (this.owner.urlPrefixes != null && !this.owner.urlPrefixes.isEmpty()) {
                Iterator iterator = this.owner.urlPrefixes.iterator();
                while (iterator.hasNext()) {
                    if (url.startsWith((String) iterator.next())) {
                        notifyAdClicked(clientWrapper, url, isMainFrame);
                        return;
                    }
                }
                return;
            }
            notifyAdClicked(clientWrapper, url, isMainFrame);
        }

        /**
         * Injects the script again when the page has been updated
         *
         * @param clientWrapper the web view to which the receiver is listening
         */
        @Override
        public final void onPageUpdate(WebView clientWrapper) {
            this.owner.injectIfNeeded(clientWrapper);
        }

        /**
         * Notify listeners that an ad has been clicked
         *
         * @param clientWrapper The web view that holds the link
         * @param finalUrl      The URL being loaded
         * @param isMainFrame   whether the URL is loaded in the main frame
         */
        private void notifyAdClicked(WebView clientWrapper, String finalUrl, boolean isMainFrame) {
            JSONObject data = new JSONObject();
            try {
                data.put(TrackerParams.KEY_URL, finalUrl);
                data.put(TrackerParams.KEY_CLICK_TYPE, decodeString(3, '\u36ee', 54).intern());
                data.put(TrackerParams.KEY_ORIGINAL_URL, clientWrapper.getOriginalUrl());
                if (isMainFrame) {
                    data.put(TrackerParams.KEY_MAIN_FRAME, true);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(23, '\0', 57).intern(),
                        decodeString(27, '\u2d9d', 80).intern() + e.getLocalizedMessage());
            }
            this.owner.onAdClicked(data, clientWrapper,
                    this.owner.primaryDispatcher == null ? null : this.owner.primaryDispatcher.getClientWrapper(),
                    this.owner.resolveExtra(clientWrapper));
        }

        /**
         * Forwards a message received via JS as a web chrome client event.
         *
         * @param clientWrapper the web view to which the receiver is listening
         * @param source        the message
         */
        @Override
        public final void onJsMessage(WebView clientWrapper, String source) {
            try {
                JSONObject message = new JSONObject();
                message.put(TrackerParams.KEY_MESSAGE, source);
                message.put(TrackerParams.KEY_MESSAGE_TYPE, TrackerParams.MESSAGE_TYPE_JS);
                JSONObject wrap = new JSONObject();
                wrap.put(TrackerParams.KEY_CHROME_MESSAGE, message);
                this.owner.onWebChromeClientEvent(wrap, clientWrapper, this, this.owner.resolveExtra(clientWrapper));
            } catch (Exception e) {
                ErrorLogger.logError(decodeString(23, '\0', 57).intern(), decodeString(29, '\0', 107).intern(), e, false);
            }
        }

        private static String decodeString(int length, char key, int offset) {
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (charTable[offset + i] ^ i * decodeKey ^ key);
            }
            return new String(chars);
        }
    }
}
