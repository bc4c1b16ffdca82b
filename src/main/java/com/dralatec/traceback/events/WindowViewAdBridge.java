/*
 * Fans each window-view ad callback out to two listeners: the primary is called at once on the
 * calling thread, and the secondary rides in a runnable handed to runOnConnectorThread through a
 * fresh holder's outer reference. Here the host is a plain View, taken from the last argument,
 * rather than an Activity. Click and web-chrome callbacks carry one more object, which both
 * listeners receive uncast, while the others carry only the JSON, the WebView and the View. An
 * exception from the primary stops the secondary from being scheduled for that event.
 */
package com.dralatec.traceback.events;

import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.IWindowViewAdListener;

import com.dralatec.traceback.events.ConnectorAdHandler.ClickedFromJsHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.ClickedHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.ClosedHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.CustomEventHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.DisplayedExtraHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.DisplayedHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.ViewAttachedHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.WebChromeClientEventHolder;

import org.json.JSONObject;

final class WindowViewAdBridge implements IWindowViewAdListener {
    private ConnectorAdHandler adHandler;
    /**
     * Called synchronously in each callback, ahead of the secondary; if it is null, every callback
     * throws NullPointerException.
     */
    private IWindowViewAdListener primaryListener;
    /**
     * Reached only through the scheduled runnables and never called directly in this class.
     */
    private IWindowViewAdListener secondaryListener;

    /**
     * Stores its three collaborators as given; the bridge keeps no other state, so one instance
     * can serve any number of events.
     */
    WindowViewAdBridge(final ConnectorAdHandler adHandler,
                              final IWindowViewAdListener primaryListener,
                              final IWindowViewAdListener secondaryListener) {
        this.adHandler = adHandler;
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
    }

    @Override
    public final void onAdClicked(final JSONObject adInfo,
                     final Object viewObject,
                     final Object adParent,
                     final Object additional) {
        // The untyped view must be a WebView and the last argument a View, or ClassCastException
        // is thrown before either listener runs; null passes both casts.
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.primaryListener.onAdClicked(adInfo, adView, adParent, view);
        // Each event gets its own holder, built on the ad handler and also handed into the
        // runnable with the secondary and the same four values.
        final ClickedHolder clickedHolder = new ClickedHolder(this.adHandler);
        clickedHolder.outer.runOnConnectorThread(new AdClickedRunnable(clickedHolder,
                this.secondaryListener, adInfo, adView, adParent, view));
    }

    @Override
    public final void onAdClickedFromJs(final JSONObject adInfo,
                           final Object viewObject,
                           final Object adParent,
                           final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        // The JS click keeps its own method on both listeners, with a holder and runnable type
        // separate from the plain click.
        this.primaryListener.onAdClickedFromJs(adInfo, adView, adParent, view);
        final ClickedFromJsHolder clickedFromJsHolder = new ClickedFromJsHolder(this.adHandler);
        clickedFromJsHolder.outer.runOnConnectorThread(
                new AdClickedFromJsRunnable(clickedFromJsHolder,
                        this.secondaryListener, adInfo, adView, adParent, view));
    }

    @Override
    public final void onAdClosed(final JSONObject adInfo,
                    final Object viewObject,
                    final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        // Close, display, custom and attach callbacks have no adParent, so both listeners receive
        // three values.
        this.primaryListener.onAdClosed(adInfo, adView, view);
        final ClosedHolder closedHolder = new ClosedHolder(this.adHandler);
        closedHolder.outer.runOnConnectorThread(new AdClosedRunnable(
                closedHolder, this.secondaryListener, adInfo,
                adView, view));
    }

    @Override
    public final void onAdDisplayed(final JSONObject adInfo,
                       final Object viewObject,
                       final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.primaryListener.onAdDisplayed(adInfo, adView, view);
        final DisplayedHolder displayedHolder = new DisplayedHolder(this.adHandler);
        displayedHolder.outer.runOnConnectorThread(new AdDisplayedRunnable(
                displayedHolder, this.secondaryListener, adInfo,
                adView, view));
    }

    @Override
    public final void onAdDisplayedExtra(final JSONObject adInfo,
                            final Object viewObject,
                            final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.primaryListener.onAdDisplayedExtra(adInfo, adView, view);
        final DisplayedExtraHolder displayedExtraHolder = new DisplayedExtraHolder(this.adHandler);
        displayedExtraHolder.outer.runOnConnectorThread(new AdDisplayedExtraRunnable(
                displayedExtraHolder, this.secondaryListener, adInfo,
                adView, view));
    }

    @Override
    public final void onCustomEvent(final JSONObject adInfo,
                       final Object viewObject,
                       final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.primaryListener.onCustomEvent(adInfo, adView, view);
        final CustomEventHolder customEventHolder = new CustomEventHolder(this.adHandler);
        customEventHolder.outer.runOnConnectorThread(new CustomEventRunnable(
                customEventHolder, this.secondaryListener, adInfo,
                adView, view));
    }

    @Override
    public final void onViewAttached(final JSONObject adInfo,
                        final Object viewObject,
                        final Object additional) {
        final WebView adView = (WebView)viewObject;
        final View view = (View)additional;
        this.primaryListener.onViewAttached(adInfo, adView, view);
        final ViewAttachedHolder viewAttachedHolder = new ViewAttachedHolder(this.adHandler);
        viewAttachedHolder.outer.runOnConnectorThread(new ViewAttachedRunnable(
                viewAttachedHolder, this.secondaryListener, adInfo,
                adView, view));
    }

    @Override
    public final void onWebChromeClientEvent(final JSONObject data,
                                final Object webView,
                                final Object event,
                                final Object additional) {
        final WebView adView = (WebView)webView;
        final View view = (View)additional;
        // The web-chrome event object stays uncast and goes in the third position, the same slot
        // adParent takes in the click callbacks.
        this.primaryListener.onWebChromeClientEvent(data, adView, event, view);
        final WebChromeClientEventHolder webChromeClientEventHolder =
                new WebChromeClientEventHolder(this.adHandler);
        webChromeClientEventHolder.outer.runOnConnectorThread(
                new WebChromeClientRunnable(webChromeClientEventHolder,
                        this.secondaryListener, data, adView, event, view));
    }
}
