/*
 * Adapts the untyped IWebViewAdListener callbacks to ViewAd. Each method casts the ad view to
 * WebView and the host to Activity, then calls ViewAd's method of the same name with the same data
 * and extra values.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.webkit.WebView;

import com.dralatec.traceback.IWebViewAdListener;

import org.json.JSONObject;

final class WebViewAdListenerAdapter implements IWebViewAdListener
{
	WebViewAdListenerAdapter(ViewAd viewAd)
	{
		this.viewAd = viewAd;
	}

	public final void onAdClicked(JSONObject data, Object adView, Object extra, Object host)
	{
		// If the view is not a WebView or the host is not an Activity, these casts throw
		// ClassCastException to the caller; null values pass through the casts unchanged.
		WebView webView = (WebView)adView;
		Activity activity = (Activity)host;
		// Nothing is caught here, so any exception from ViewAd reaches the caller.
		this.viewAd.onAdClicked(data, webView, extra, activity);
	}

	public final void onAdClickedFromJs(JSONObject data, Object adView, Object extra, Object host)
	{
		WebView webView = (WebView)adView;
		Activity activity = (Activity)host;
		this.viewAd.onAdClickedFromJs(data, webView, extra, activity);
	}

	public final void onAdClosed(JSONObject data, Object adView, Object host)
	{
		WebView webView = (WebView)adView;
		Activity activity = (Activity)host;
		this.viewAd.onAdClosed(data, webView, activity);
	}

	public final void onAdDisplayed(JSONObject data, Object adView, Object host)
	{
		WebView webView = (WebView)adView;
		Activity activity = (Activity)host;
		this.viewAd.onAdDisplayed(data, webView, activity);
	}

	public final void onAdDisplayedExtra(JSONObject data, Object adView, Object host)
	{
		WebView webView = (WebView)adView;
		Activity activity = (Activity)host;
		this.viewAd.onAdDisplayedExtra(data, webView, activity);
	}

	public final void onCustomEvent(JSONObject data, Object adView, Object host)
	{
		WebView webView = (WebView)adView;
		Activity activity = (Activity)host;
		this.viewAd.onCustomEvent(data, webView, activity);
	}

	public final void onViewAttached(JSONObject data, Object adView, Object host)
	{
		WebView webView = (WebView)adView;
		Activity activity = (Activity)host;
		this.viewAd.onViewAttached(data, webView, activity);
	}

	public final void onWebChromeClientEvent(JSONObject data, Object adView, Object extra, Object host)
	{
		WebView webView = (WebView)adView;
		Activity activity = (Activity)host;
		this.viewAd.onWebChromeClientEvent(data, webView, extra, activity);
	}

	/**
	 * Receives every call; the adapter keeps no other state and adds nothing beyond the casts.
	 */
	private ViewAd viewAd;
}
