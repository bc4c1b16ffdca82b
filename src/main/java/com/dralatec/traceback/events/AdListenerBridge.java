/*
 * Fans each activity-hosted ad callback out to two listeners: the primary is called at once on the
 * calling thread, and the secondary is wrapped in a runnable handed to runOnConnectorThread. Every
 * callback keeps the same order: cast the untyped view to WebView and the host to Activity, call
 * the primary, build a fresh holder around the connector handler, then schedule through the
 * holder's outer reference. Because the primary runs first, an exception it throws means the
 * secondary is never scheduled for that event.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.webkit.WebView;

import com.dralatec.traceback.IActivityAdListener;

import com.dralatec.traceback.events.ConnectorAdHandler.ClickedFromJsHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.ClickedHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.ClosedHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.CustomEventHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.DisplayedExtraHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.DisplayedHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.ViewAttachedHolder;
import com.dralatec.traceback.events.ConnectorAdHandler.WebChromeClientEventHolder;

import org.json.JSONObject;

final class AdListenerBridge implements IActivityAdListener {
    private ConnectorAdHandler agent;
    /**
     * Called synchronously inside each callback; if it is null, every callback throws
     * NullPointerException before the secondary is scheduled.
     */
    private IActivityAdListener primaryListener;
    /**
     * Never called directly here; it only travels inside the scheduled runnables, so it is reached
     * on whatever thread runOnConnectorThread uses.
     */
    private IActivityAdListener secondaryListener;

    /**
     * Both listeners are stored as given and used for every callback for the bridge's lifetime;
     * nothing here replaces or clears them.
     */
    AdListenerBridge(ConnectorAdHandler agent,
                            IActivityAdListener primaryListener,
                            IActivityAdListener secondaryListener) {
        this.agent = agent;
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
    }

    @Override
    public final void onAdClicked(final JSONObject adInfo,
                     final Object view,
                     final Object extra,
                     final Object host) {
        // A view that is not a WebView, or a host that is not an Activity, throws
        // ClassCastException here, before either listener is called; null passes through.
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        this.primaryListener.onAdClicked(adInfo, adView, extra, activity);
        // Each event gets its own holder, and the same holder is also passed into the runnable
        // along with the listener and the four event values.
        final ClickedHolder clickedHolder = new ClickedHolder(this.agent);
        clickedHolder.outer.runOnConnectorThread(new AdClickedRunnable(clickedHolder,
                this.secondaryListener, adInfo, adView, extra, activity));
    }

    @Override
    public final void onAdClickedFromJs(final JSONObject adInfo,
                           final Object view,
                           final Object extra,
                           final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        // The JS click goes to the primary's onAdClickedFromJs and gets its own holder and
        // runnable type, so the two click paths stay separate for both listeners.
        this.primaryListener.onAdClickedFromJs(adInfo, adView, extra, activity);
        final ClickedFromJsHolder clickedFromJsHolder = new ClickedFromJsHolder(this.agent);
        clickedFromJsHolder.outer.runOnConnectorThread(
                new AdClickedFromJsRunnable(clickedFromJsHolder,
                        this.secondaryListener, adInfo, adView, extra, activity));
    }

    @Override
    public final void onAdClosed(final JSONObject adInfo,
                    final Object view,
                    final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        // Close, display, custom and attach callbacks have no extra, so only three values are
        // passed on.
        this.primaryListener.onAdClosed(adInfo, adView, activity);
        final ClosedHolder closedHolder = new ClosedHolder(this.agent);
        closedHolder.outer.runOnConnectorThread(new AdClosedRunnable(
                closedHolder, this.secondaryListener, adInfo,
                adView, activity));
    }

    @Override
    public final void onAdDisplayed(final JSONObject adInfo,
                       final Object view,
                       final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        // As in every callback, the primary has returned before the runnable for the secondary is
        // even created.
        this.primaryListener.onAdDisplayed(adInfo, adView, activity);
        final DisplayedHolder displayedHolder = new DisplayedHolder(this.agent);
        displayedHolder.outer.runOnConnectorThread(new AdDisplayedRunnable(
                displayedHolder, this.secondaryListener, adInfo,
                adView, activity));
    }

    @Override
    public final void onAdDisplayedExtra(final JSONObject adInfo,
                            final Object view,
                            final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        this.primaryListener.onAdDisplayedExtra(adInfo, adView, activity);
        final DisplayedExtraHolder displayedExtraHolder = new DisplayedExtraHolder(this.agent);
        displayedExtraHolder.outer.runOnConnectorThread(new AdDisplayedExtraRunnable(
                displayedExtraHolder, this.secondaryListener, adInfo,
                adView, activity));
    }

    @Override
    public final void onCustomEvent(final JSONObject adInfo,
                       final Object view,
                       final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        this.primaryListener.onCustomEvent(adInfo, adView, activity);
        final CustomEventHolder customEventHolder = new CustomEventHolder(this.agent);
        customEventHolder.outer.runOnConnectorThread(new CustomEventRunnable(
                customEventHolder, this.secondaryListener, adInfo,
                adView, activity));
    }

    @Override
    public final void onViewAttached(final JSONObject adInfo,
                        final Object view,
                        final Object host) {
        final WebView adView = (WebView)view;
        final Activity activity = (Activity)host;
        this.primaryListener.onViewAttached(adInfo, adView, activity);
        final ViewAttachedHolder viewAttachedHolder = new ViewAttachedHolder(this.agent);
        viewAttachedHolder.outer.runOnConnectorThread(new ViewAttachedRunnable(
                viewAttachedHolder, this.secondaryListener, adInfo,
                adView, activity));
    }

    @Override
    public final void onWebChromeClientEvent(final JSONObject data,
                                final Object webView,
                                final Object event,
                                final Object host) {
        final WebView adView = (WebView)webView;
        final Activity activity = (Activity)host;
        // The event object is passed on uncast, in third position, to both the primary and the
        // runnable.
        this.primaryListener.onWebChromeClientEvent(data, adView, event, activity);
        final WebChromeClientEventHolder webChromeClientEventHolder =
                new WebChromeClientEventHolder(this.agent);
        webChromeClientEventHolder.outer.runOnConnectorThread(
                new WebChromeClientRunnable(webChromeClientEventHolder,
                        this.secondaryListener, data, adView, event, activity));
    }
}
