package com.dralatec.traceback.events;

import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class WebViewTracker$2 implements WebViewListener {
    // Source table and key for the obfuscated string constants read by decodeString()
    private static char[] charTable = {};
    private static long decodeKey = -4797379194671508132L;
    private WebViewTracker owner;

    WebViewTracker$2(WebViewTracker webViewTracker) {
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
        String uri = param.substring(0, param.indexOf('?'));
        String query = param.substring(param.indexOf('?') + 1);
        if (uri.equals(decodeString(6, '\0', 0).intern())) {
            this.owner.injectIfNeeded(clientWrapper);
        } else if (uri.equals(decodeString(6, '\0', 6).intern())) {
            JSONObject message = WebViewTracker.parseMessage(query);
            this.owner.addVisibilityFlag(message, clientWrapper, this.owner.resolveExtra(clientWrapper));
        } else if (uri.equals(decodeString(6, '\u7db8', 12).intern())) {
            JSONObject message = WebViewTracker.parseMessage(query);
            this.owner.onAdClickedFromJs(message, clientWrapper,
                    this.owner.primaryView == null ? null : this.owner.primaryView.getClientWrapper(),
                    this.owner.resolveExtra(clientWrapper));
        } else if (uri.equals(decodeString(6, '\0', 18).intern())) {
            JSONObject parseMessage = WebViewTracker.parseMessage(query);
            parseMessage.remove(TrackerParams.KEY_STRIPPED);
            this.owner.onCustomEvent(parseMessage, clientWrapper, this.owner.resolveExtra(clientWrapper));
        } else if (uri.equals(decodeString(6, '\u8cf5', 24).intern())) {
            JSONObject parseMessage3 = WebViewTracker.parseMessage(query);
            ErrorLogger.logWithExtra(parseMessage3.optString(decodeString(6, '\u328b', 30).intern()),
                    parseMessage3.optString(decodeString(6, '\u74ee', 36).intern()),
                    parseMessage3.optString(decodeString(6, '\0', 42).intern()),
                    parseMessage3.optString(decodeString(6, '\0', 48).intern()));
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
                this.owner.primaryView == null ? null : this.owner.primaryView.getClientWrapper(),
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
