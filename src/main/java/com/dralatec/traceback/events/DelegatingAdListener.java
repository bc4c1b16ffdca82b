/*
 * Wraps an ad event listener so that each IAdListener event has its data enriched and logged
 * before it is handed on. Each on* method calls addKeyAndTime to put a key string for the host and
 * a time value into the JSON data. It then logs the event name with that data through logEvent.
 * Last, it forwards the same arguments to the listener given to setListener, or to a do-nothing
 * default when none is set. Subclasses supply toKeyString, which turns the host into the key
 * value.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DelegatingAdListener<K, T> implements IAdListener<K, T>{

    /**
     * Can be called at any time: events that arrive later go to the new listener, and passing null
     * goes back to the do-nothing default.
     */
    public final void setListener(IAdListener<K, T> listener) {

        this.listener = listener;
    }

    /**
     * Writes the event under a fixed decoded tag. The message is the runtime class name, a second
     * decoded piece and the method name, and the enriched data goes with it.
     */
    private void logEvent(String methodName, JSONObject data) {
        LogUtils.LogDebug(decodeString(108, 21, (char) 0).intern(), getClass().getName() + decodeString(129, 3, (char) 0).intern() + methodName, data);
    }

    /**
     * Adds the key and time entries only when they are absent, so values the caller already set
     * are kept and toKeyString is not called for them. The same object is changed and returned. A
     * JSONException is logged, and data is returned with whatever entries were already put.
     */
    private JSONObject addKeyAndTime(JSONObject data, T host) {
        try {
            if (!data.has(EncodedStrings.encodedText45)) {
                data.put(EncodedStrings.encodedText45, toKeyString(host));
            }
            if (!data.has(EncodedStrings.encodedText49)) {
                data.put(EncodedStrings.encodedText49, UrlUtils.currentTimeMillis());
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString(108, 21, (char) 0).intern(), decodeString(132, 25, (char) 0).intern(), ex);
        }
        return data;
    }

    /**
     * Called at most once per event, and only when data lacks the key entry.
     */
    protected abstract String toKeyString(T t);

    // Set through setListener; while it is null, events go to defaultListener.
    private IAdListener<K, T> listener;
    /**
     * Every method here is empty, so with no listener set an event is only enriched and logged.
     */
    private IAdListener<K, T> defaultListener = new IAdListener<K, T>() {
        public final void onAdClicked(JSONObject data, K adView, Object extra, T host) {
        }

        public final void onAdClickedFromJs(JSONObject data, K adView, Object extra, T host) {
        }

        public final void onAdClosed(JSONObject data, K adView, T host) {
        }

        public final void onAdDisplayed(JSONObject data, K adView, T host) {
        }

        public final void onAdDisplayedExtra(JSONObject data, K adView, T host) {
        }

        public final void onCustomEvent(JSONObject data, K adView, T host) {
        }

        public final void onViewAttached(JSONObject data, K adView, T host) {
        }

        public final void onWebChromeClientEvent(JSONObject data, K adView, Object extra, T host) {
        }
    };

    @Override
    public void onAdClicked(JSONObject data, K adView, Object extra, T host) {
        // Enrichment comes first so that the log line and the listener both see the added entries;
        // the other on* methods keep the same order.
        data = addKeyAndTime(data, host);
        logEvent(decodeString(43, 19, (char) 0xFA2C).intern(), data);
        if (listener == null) {
            defaultListener.onAdClicked(data, adView, extra, host);
            return;
        }
        listener.onAdClicked(data, adView, extra, host);
    }

    @Override
    public void onAdClickedFromJs(JSONObject data, K adView, Object extra, T host) {
        data = addKeyAndTime(data, host);
        logEvent(decodeString(32, 11, (char) 0).intern(), data);
        if (listener != null) {
            listener.onAdClickedFromJs(data, adView, extra, host);
        } else {
            defaultListener.onAdClickedFromJs(data, adView, extra, host);
        }
    }

    @Override
    public void onAdClosed(JSONObject data, K adView, T host) {
        data = addKeyAndTime(data, host);
        logEvent(decodeString(62, 9, (char) 0xFEAD).intern(), data);
        if (listener != null) {
            listener.onAdClosed(data, adView, host);
        } else {
            defaultListener.onAdClosed(data, adView, host);
        }
    }

    @Override
    public void onAdDisplayed(JSONObject data, K adView, T host) {
        data = addKeyAndTime(data, host);
        logEvent(decodeString(0, 13, (char) 0).intern(), data);
        if (listener != null) {
            listener.onAdDisplayed(data, adView, host);
        } else {
            defaultListener.onAdDisplayed(data, adView, host);
        }
    }

    @Override
    public void onAdDisplayedExtra(JSONObject data, K adView, T host) {
        data = addKeyAndTime(data, host);
        logEvent(decodeString(13, 19, (char) 0).intern(), data);
        if (listener != null) {
            listener.onAdDisplayedExtra(data, adView, host);
        } else {
            defaultListener.onAdDisplayedExtra(data, adView, host);
        }
    }

    @Override
    public void onViewAttached(JSONObject data, K adView, T host) {
        data = addKeyAndTime(data, host);
        logEvent(decodeString(71, 14, (char) 0xEE90).intern(), data);
        if (listener != null) {
            listener.onViewAttached(data, adView, host);
        } else {
            defaultListener.onViewAttached(data, adView, host);
        }
    }

    @Override
    public void onWebChromeClientEvent(JSONObject data, K adView, Object extra, T host) {
        data = addKeyAndTime(data, host);
        logEvent(decodeString(85, 10, (char) 0xB111).intern(), data);
        if (listener != null) {
            listener.onWebChromeClientEvent(data, adView, extra, host);
        } else {
            defaultListener.onWebChromeClientEvent(data, adView, extra, host);
        }
    }

    @Override
    public void onCustomEvent(JSONObject data, K adView, T host) {
        data = addKeyAndTime(data, host);
        logEvent(decodeString(95, 13, (char) 0).intern(), data);
        if (listener != null) {
            listener.onCustomEvent(data, adView, host);
        } else {
            defaultListener.onCustomEvent(data, adView, host);
        }
    }

    private static char[] keyChars = { };
    private static long xorKey = -4563500375317347612L;

    // Decodes a string stored at the given offset of keyChars
    private static String decodeString(int offset, int length, char keyCharacter) {
        char[] result = new char[length];
        for (int i = 0; i < length;) {
            // For i = 0 the term i * xorKey is 0, so the first char is keyChars[offset] ^
            // keyCharacter. Later chars also mix in i * xorKey, and the cast keeps only the low 16
            // bits.
            result[i] = (char)(keyChars[offset + i] ^ (long)i * xorKey ^ (long)keyCharacter);
            i++;
        }
        return new String(result);
    }
}
