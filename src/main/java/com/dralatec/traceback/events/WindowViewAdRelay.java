/*
 * Turns each window-view ad callback into one sendAdEvent call on the ad handler, tagged with the
 * event name fixed at construction. Every callback casts the untyped view to WebView and the last
 * argument to View, so another type throws ClassCastException before anything is sent, while null
 * passes. Callbacks with a third object pass it uncast in the extra slot of the six-argument send,
 * and the rest use the five-argument send.
 */
package com.dralatec.traceback.events;

import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.IWindowViewAdListener;

import org.json.JSONObject;

final class WindowViewAdRelay implements IWindowViewAdListener {
    private ConnectorAdHandler adHandler;
    /**
     * Sent unchanged as the second argument of every call, whatever callback fired.
     */
    private String eventName;

    WindowViewAdRelay(final ConnectorAdHandler adHandler, final String eventName) {
        this.adHandler = adHandler;
        this.eventName = eventName;
    }

    @Override
    public final void onAdClicked(final JSONObject adInfo,
                     final Object viewObject,
                     final Object adParent,
                     final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.adHandler.sendAdEvent(adHandler.EVENT_INTG_AD_CLICKED,
                this.eventName, adInfo, adView, adParent, view);
    }

    @Override
    public final void onAdClickedFromJs(final JSONObject adInfo,
                           final Object viewObject,
                           final Object adParent,
                           final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        // Shares EVENT_INTG_AD_CLICKED with onAdClicked, so the sent arguments do not say which
        // click path fired.
        this.adHandler.sendAdEvent(adHandler.EVENT_INTG_AD_CLICKED,
                this.eventName, adInfo, adView, adParent, view);
    }

    @Override
    public final void onAdClosed(final JSONObject adInfo,
                    final Object viewObject,
                    final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.adHandler.sendAdEvent(adHandler.EVENT_INTG_AD_CLOSED,
                this.eventName, adInfo, adView, view);
    }

    @Override
    public final void onAdDisplayed(final JSONObject adInfo,
                       final Object viewObject,
                       final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.adHandler.sendAdEvent(adHandler.EVENT_INTG_AD_DISPLAYED,
                this.eventName, adInfo, adView, view);
    }

    @Override
    public final void onAdDisplayedExtra(final JSONObject adInfo,
                            final Object viewObject,
                            final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        // Despite its name this callback has no third object; only the event constant separates it
        // from onAdDisplayed.
        this.adHandler.sendAdEvent(adHandler.EVENT_INTG_AD_DISPLAYED_EXTRA,
                this.eventName, adInfo, adView, view);
    }

    @Override
    public final void onCustomEvent(final JSONObject adInfo,
                       final Object viewObject,
                       final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        // Custom events use the same ad send and the relay's event name, with EVENT_CUSTOM as the
        // code.
        this.adHandler.sendAdEvent(this.adHandler.EVENT_CUSTOM,
                this.eventName, adInfo, adView, view);
    }

    @Override
    public final void onViewAttached(final JSONObject adInfo,
                        final Object viewObject,
                        final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.adHandler.sendAdEvent(adHandler.EVENT_INTG_WEBVIEW_ATTACHED,
                this.eventName, adInfo, adView, view);
    }

    @Override
    public final void onWebChromeClientEvent(final JSONObject adInfo,
                                final Object viewObject,
                                final Object adParent,
                                final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        // The third argument, named adParent here and event in the bridge's matching method, fills
        // the extra slot as it does for clicks.
        this.adHandler.sendAdEvent(this.adHandler.EVENT_WEB_CHROME_CLIENT,
                this.eventName, adInfo, adView, adParent, view);
    }

}
