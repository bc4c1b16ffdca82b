package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * An {@link IWindowViewAdListener} that ignores every event; used where no listener is given.
 */
public class WindowViewAdListener implements IWindowViewAdListener {

    @Override
    public void onAdClicked(JSONObject data, Object adView, Object extra, Object host) {
    }

    @Override
    public void onAdClickedFromJs(JSONObject data, Object adView, Object extra, Object host) {
    }

    @Override
    public void onAdClosed(JSONObject data, Object adView, Object host) {
    }

    @Override
    public void onAdDisplayed(JSONObject data, Object adView, Object host) {
    }

    @Override
    public void onAdDisplayedExtra(JSONObject data, Object adView, Object host) {
    }

    @Override
    public void onCustomEvent(JSONObject data, Object adView, Object host) {
    }

    @Override
    public void onViewAttached(JSONObject data, Object adView, Object host) {
    }

    @Override
    public void onWebChromeClientEvent(JSONObject data, Object adView, Object extra, Object host) {
    }
}
