package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Receives the events of an ad.
 *
 * @param <K> the ad's view
 * @param <T> the ad's host (activity or view)
 */
public interface IAdListener<K, T> {

    void onAdClicked(JSONObject data, K adView, Object extra, T host);

    void onAdClickedFromJs(JSONObject data, K adView, Object extra, T host);

    void onAdClosed(JSONObject data, K adView, T host);

    void onAdDisplayed(JSONObject data, K adView, T host);

    void onAdDisplayedExtra(JSONObject data, K adView, T host);

    void onCustomEvent(JSONObject data, K adView, T host);

    void onViewAttached(JSONObject data, K adView, T host);

    void onWebChromeClientEvent(JSONObject data, K adView, Object extra, T host);
}
