package com.dralatec.traceback.events;

import android.view.View;

import com.dralatec.traceback.IWindowViewAdListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad shown in a window of its own; {@link ViewTracker} watches it.
 */
final class WindowAd {
    // Event key. Its value is a hidden string that is not part of this code.
    static String KEY_AD_KEY;

    private String adKey;
    private JSONObject adConfig;
    private IWindowViewAdListener listener;
    private View adView;

    WindowAd(String adKey, JSONObject adConfig) {
        update(adKey, adConfig);
        ViewTracker.getInstance().add(this);
    }

    final void update(String adKey, JSONObject adConfig) {
        this.adKey = adKey;
        this.adConfig = adConfig;
    }

    final void setListener(IWindowViewAdListener listener) {
        this.listener = listener;
    }

    final void applyKey(String adKey) {
        this.adKey = adKey;
    }

    /** Reports the ad as closed if it was shown. */
    final void close() {
        if (adView != null && listener != null) {
            JSONObject data = new JSONObject();
            try {
                data.put(KEY_AD_KEY, adKey);
            } catch (JSONException ignored) {
            }
            listener.onAdClosed(data, adView, adView);
        }
        adView = null;
    }
}
