package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DelegatingAdListener<K, T> implements IAdListener<K, T>{

    public final void setListener(IAdListener<K, T> listener) {

        this.listener = listener;
    }

    private void logEvent(String methodName, JSONObject data) {
        LogUtils.LogDebug(decodeString(108, 21, (char) 0).intern(), getClass().getName() + decodeString(129, 3, (char) 0).intern() + methodName, data);
    }

    private JSONObject toKeyString(JSONObject data, T t) {
        try {
            if (!data.has(EncodedStrings.encodedText45)) {
                data.put(EncodedStrings.encodedText45, toKeyString(t));
            }
            if (!data.has(EncodedStrings.encodedText49)) {
                data.put(EncodedStrings.encodedText49, UrlUtils.currentTimeMillis());
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString(108, 21, (char) 0).intern(), decodeString(132, 25, (char) 0).intern(), ex);
        }
        return data;
    }

    protected abstract String toKeyString(T t);

    // Set through setListener; while it is null, events go to defaultListener.
    private IAdListener<K, T> listener;
    private IAdListener<K, T> defaultListener = new IAdListener<K, T>() {
        public final void onAdClicked(JSONObject data, K keyPair, Object o, T t) {
        }

        public final void onAdClickedFromJs(JSONObject data, K keyPair, Object o, T t) {
        }

        public final void onAdClosed(JSONObject data, K keyPair, T t) {
        }

        public final void onAdDisplayed(JSONObject data, K keyPair, T t) {
        }

        public final void onAdDisplayedExtra(JSONObject data, K keyPair, T t) {
        }

        public final void onCustomEvent(JSONObject data, K keyPair, T t) {
        }

        public final void onViewAttached(JSONObject data, K keyPair, T t) {
        }

        public final void onWebChromeClientEvent(JSONObject data, K keyPair, Object o, T t) {
        }
    };

    @Override
    public void onAdClicked(JSONObject data, K keyPair, Object c, T receiver) {
        data = toKeyString(data, receiver);
        logEvent(decodeString(43, 19, (char) 0xFA2C).intern(), data);
        if (listener == null) {
            defaultListener.onAdClicked(data, keyPair, c, receiver);
            return;
        }
        listener.onAdClicked(data, keyPair, c, receiver);
    }

    @Override
    public void onAdClickedFromJs(JSONObject data, K keyPair, Object c, T receiver) {
        data = toKeyString(data, receiver);
        logEvent(decodeString(32, 11, (char) 0).intern(), data);
        if (listener != null) {
            listener.onAdClickedFromJs(data, keyPair, c, receiver);
        } else {
            defaultListener.onAdClickedFromJs(data, keyPair, c, receiver);
        }
    }

    @Override
    public void onAdClosed(JSONObject data, K keyPair, T receiver) {
        data = toKeyString(data, receiver);
        logEvent(decodeString(62, 9, (char) 0xFEAD).intern(), data);
        if (listener != null) {
            listener.onAdClosed(data, keyPair, receiver);
        } else {
            defaultListener.onAdClosed(data, keyPair, receiver);
        }
    }

    @Override
    public void onAdDisplayed(JSONObject data, K keyPair, T receiver) {
        data = toKeyString(data, receiver);
        logEvent(decodeString(0, 13, (char) 0).intern(), data);
        if (listener != null) {
            listener.onAdDisplayed(data, keyPair, receiver);
        } else {
            defaultListener.onAdDisplayed(data, keyPair, receiver);
        }
    }

    @Override
    public void onAdDisplayedExtra(JSONObject data, K keyPair, T receiver) {
        data = toKeyString(data, receiver);
        logEvent(decodeString(13, 19, (char) 0).intern(), data);
        if (listener != null) {
            listener.onAdDisplayedExtra(data, keyPair, receiver);
        } else {
            defaultListener.onAdDisplayedExtra(data, keyPair, receiver);
        }
    }

    @Override
    public void onViewAttached(JSONObject data, K keyPair, T receiver) {
        data = toKeyString(data, receiver);
        logEvent(decodeString(71, 14, (char) 0xEE90).intern(), data);
        if (listener != null) {
            listener.onViewAttached(data, keyPair, receiver);
        } else {
            defaultListener.onViewAttached(data, keyPair, receiver);
        }
    }

    @Override
    public void onWebChromeClientEvent(JSONObject data, K keyPair, Object c, T receiver) {
        data = toKeyString(data, receiver);
        logEvent(decodeString(85, 10, (char) 0xB111).intern(), data);
        if (listener != null) {
            listener.onWebChromeClientEvent(data, keyPair, c, receiver);
        } else {
            defaultListener.onWebChromeClientEvent(data, keyPair, c, receiver);
        }
    }

    @Override
    public void onCustomEvent(JSONObject data, K keyPair, T receiver) {
        data = toKeyString(data, receiver);
        logEvent(decodeString(95, 13, (char) 0).intern(), data);
        if (listener != null) {
            listener.onCustomEvent(data, keyPair, receiver);
        } else {
            defaultListener.onCustomEvent(data, keyPair, receiver);
        }
    }

    private static char[] keyChars = { };
    private static long xorKey = -4563500375317347612L;

    // Decodes a string stored at the given offset of keyChars
    private static String decodeString(int offset, int length, char keyCharacter) {
        char[] result = new char[length];
        for (int i = 0; i < length;) {
            result[i] = (char)(keyChars[offset + i] ^ (long)i * xorKey ^ (long)keyCharacter);
            i++;
        }
        return new String(result);
    }
}
