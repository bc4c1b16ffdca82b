package com.dralatec.traceback.events;

import android.app.Activity;
import android.webkit.WebView;

import com.dralatec.traceback.IWebViewAdListener;

import org.json.JSONObject;

final class WebViewAdListenerAdapter implements IWebViewAdListener
{
	WebViewAdListenerAdapter(ViewAd paramViewAd)
	{
		this.outer = paramViewAd;
	}

	public final void onAdClicked(JSONObject paramJSONObject, Object paramObject1, Object paramObject2, Object paramObject3)
	{
		WebView localWebView = (WebView)paramObject1;
		Activity localActivity = (Activity)paramObject3;
		this.outer.onAdClicked(paramJSONObject, localWebView, paramObject2, localActivity);
	}

	public final void onAdClickedFromJs(JSONObject paramJSONObject, Object paramObject1, Object paramObject2, Object paramObject3)
	{
		WebView localWebView = (WebView)paramObject1;
		Activity localActivity = (Activity)paramObject3;
		this.outer.onAdClickedFromJs(paramJSONObject, localWebView, paramObject2, localActivity);
	}

	public final void onAdClosed(JSONObject paramJSONObject, Object paramObject1, Object paramObject2)
	{
		WebView localWebView = (WebView)paramObject1;
		Activity localActivity = (Activity)paramObject2;
		this.outer.onAdClosed(paramJSONObject, localWebView, localActivity);
	}

	public final void onAdDisplayed(JSONObject paramJSONObject, Object paramObject1, Object paramObject2)
	{
		WebView localWebView = (WebView)paramObject1;
		Activity localActivity = (Activity)paramObject2;
		this.outer.onAdDisplayed(paramJSONObject, localWebView, localActivity);
	}

	public final void onAdDisplayedExtra(JSONObject paramJSONObject, Object paramObject1, Object paramObject2)
	{
		WebView localWebView = (WebView)paramObject1;
		Activity localActivity = (Activity)paramObject2;
		this.outer.onAdDisplayedExtra(paramJSONObject, localWebView, localActivity);
	}

	public final void onCustomEvent(JSONObject paramJSONObject, Object paramObject1, Object paramObject2)
	{
		WebView localWebView = (WebView)paramObject1;
		Activity localActivity = (Activity)paramObject2;
		this.outer.onCustomEvent(paramJSONObject, localWebView, localActivity);
	}

	public final void onViewAttached(JSONObject paramJSONObject, Object paramObject1, Object paramObject2)
	{
		WebView localWebView = (WebView)paramObject1;
		Activity localActivity = (Activity)paramObject2;
		this.outer.onViewAttached(paramJSONObject, localWebView, localActivity);
	}

	public final void onWebChromeClientEvent(JSONObject paramJSONObject, Object paramObject1, Object paramObject2, Object paramObject3)
	{
		WebView localWebView = (WebView)paramObject1;
		Activity localActivity = (Activity)paramObject3;
		this.outer.onWebChromeClientEvent(paramJSONObject, localWebView, paramObject2, localActivity);
	}

	private ViewAd outer;
}
