package com.dralatec.traceback.events;

import android.app.Activity;
import android.view.View;

import com.dralatec.traceback.IViewAdListener;

import org.json.JSONObject;

/**
 * Forwards the events of an {@link IViewAdListener} to the {@link ConnectorAdHandler},
 *   tagged with the id this forwarder was created for.
 */
final class AdListenerForwarder implements IViewAdListener {

    /**
     * Both fields are set once in the constructor, so every event from this forwarder carries the
     * same event name.
     */
    private ConnectorAdHandler agent;
    private String eventName;

    AdListenerForwarder(ConnectorAdHandler agent, String eventName) {
        this.agent = agent;
        this.eventName = eventName;
    }

    @Override
    public final void onViewAttached(JSONObject data, Object view, Object host) {
        // The view must be a View and the host an Activity; any other type throws
        // ClassCastException before sendAdEvent runs. Null passes both casts.
        View adView = (View)view;
        Activity activity = (Activity)host;
        agent.sendAdEvent(agent.EVENT_INTG_WEBVIEW_ATTACHED, this.eventName, data,
                adView, activity);
    }

    @Override
    public final void onAdDisplayed(JSONObject data, Object view, Object host) {
        View adView = (View)view;
        Activity activity = (Activity)host;
        agent.sendAdEvent(agent.EVENT_INTG_AD_DISPLAYED, this.eventName, data, adView,
                activity);
    }

    @Override
    public final void onAdDisplayedExtra(JSONObject data, Object view, Object host) {
        View adView = (View)view;
        Activity activity = (Activity)host;

        agent.sendAdEvent(agent.EVENT_INTG_AD_DISPLAYED_EXTRA, this.eventName, data,
                adView, activity);
    }

    @Override
    public final void onAdClicked(JSONObject data, Object view, Object extra, Object host) {
        View adView = (View)view;
        Activity activity = (Activity)host;
        agent.sendAdEvent(agent.EVENT_INTG_AD_CLICKED, this.eventName, data, adView, extra,
                activity);
    }

    /**
     * JS-originated clicks are reported with EVENT_INTG_AD_CLICKED, the same event type as
     * onAdClicked, so the handler cannot tell the two apart by type.
     */
    @Override
    public final void onAdClickedFromJs(JSONObject data, Object view, Object extra, Object host) {
        View adView = (View)view;
        Activity activity = (Activity)host;

        agent.sendAdEvent(agent.EVENT_INTG_AD_CLICKED, this.eventName, data, adView, extra,
                activity);
    }

    @Override
    public final void onAdClosed(JSONObject data, Object view, Object host) {
        View adView = (View)view;
        Activity activity = (Activity)host;
        agent.sendAdEvent(agent.EVENT_INTG_AD_CLOSED, this.eventName, data, adView,
                activity);
    }

    @Override
    public final void onCustomEvent(JSONObject data, Object view, Object host) {
        View adView = (View)view;
        Activity activity = (Activity)host;

        agent.sendAdEvent(agent.EVENT_CUSTOM, this.eventName, data, adView,
                activity);
    }

    /**
     * The extra is passed through untyped, in the argument position that click events use for the
     * extra.
     */
    @Override
    public final void onWebChromeClientEvent(JSONObject data, Object view, Object extra, Object host) {
        View adView = (View)view;
        Activity activity = (Activity)host;
        agent.sendAdEvent(agent.EVENT_WEB_CHROME_CLIENT, this.eventName, data, adView, extra,
                activity);
    }
}
