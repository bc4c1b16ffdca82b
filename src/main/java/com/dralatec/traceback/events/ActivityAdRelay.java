/*
 * Turns each activity-hosted ad callback into one sendAdEvent call on the connector handler,
 * tagged with the event name fixed at construction, so the relay keeps no state beyond those two
 * fields. Every callback first casts its untyped view to WebView and its host to Activity; an
 * object of another type throws ClassCastException before anything is sent, while null passes both
 * casts. Callbacks that carry a third object use the six-argument send, and the rest use the
 * five-argument one with no extra slot.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.webkit.WebView;

import com.dralatec.traceback.IActivityAdListener;

import org.json.JSONObject;

final class ActivityAdRelay implements IActivityAdListener {
    private ConnectorAdHandler agent;
    /**
     * Passed unchanged as the second argument of every send, so all events from one relay carry
     * the same name whatever callback fired.
     */
    private String eventName;

    ActivityAdRelay(final ConnectorAdHandler agent, final String eventName) {
        this.agent = agent;
        this.eventName = eventName;
    }

    @Override
    public final void onAdClicked(final JSONObject adInfo,
                     final Object view,
                     final Object extra,
                     final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        // Clicks carry extra, so the extra variant of the send is used.
        this.agent.sendAdEvent(this.agent.EVENT_INTG_AD_CLICKED,
                this.eventName, adInfo, adView, extra, activity);
    }

    @Override
    public final void onAdClickedFromJs(final JSONObject adInfo,
                           final Object view,
                           final Object extra,
                           final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        // The JS click sends the same EVENT_INTG_AD_CLICKED constant as onAdClicked, so nothing in
        // the sent arguments tells the two click paths apart.
        this.agent.sendAdEvent(this.agent.EVENT_INTG_AD_CLICKED,
                this.eventName, adInfo, adView, extra, activity);
    }

    @Override
    public final void onAdClosed(final JSONObject adInfo,
                    final Object view,
                    final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        this.agent.sendAdEvent(this.agent.EVENT_INTG_AD_CLOSED,
                this.eventName, adInfo, adView, activity);
    }

    @Override
    public final void onAdDisplayed(final JSONObject adInfo,
                       final Object view,
                       final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        this.agent.sendAdEvent(this.agent.EVENT_INTG_AD_DISPLAYED,
                this.eventName, adInfo, adView, activity);
    }

    @Override
    public final void onAdDisplayedExtra(final JSONObject adInfo,
                            final Object view,
                            final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        // Despite its name this callback has no extra object; it uses the five-argument send, and
        // only the event constant separates it from onAdDisplayed.
        this.agent.sendAdEvent(this.agent.EVENT_INTG_AD_DISPLAYED_EXTRA,
                this.eventName, adInfo, adView, activity);
    }

    @Override
    public final void onCustomEvent(final JSONObject adInfo,
                       final Object view,
                       final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        this.agent.sendAdEvent(this.agent.EVENT_CUSTOM,
                this.eventName, adInfo, adView, activity);
    }

    @Override
    public final void onViewAttached(final JSONObject adInfo,
                        final Object view,
                        final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        // Attach events follow the same shape as display and close, with the WebView attach
        // constant as the code.
        this.agent.sendAdEvent(this.agent.EVENT_INTG_WEBVIEW_ATTACHED,
                this.eventName, adInfo, adView, activity);
    }

    @Override
    public final void onWebChromeClientEvent(final JSONObject adInfo,
                                final Object view,
                                final Object extra,
                                final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        // The untyped event object goes in the extra position of the extra variant.
        this.agent.sendAdEvent(this.agent.EVENT_WEB_CHROME_CLIENT,
                this.eventName, adInfo, adView, extra, activity);
    }

}
