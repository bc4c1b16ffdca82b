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
     * same ad id.
     */
    private ConnectorAdHandler _agent;
    private String _ad_id;

    AdListenerForwarder(ConnectorAdHandler agent, String ad_id) {
        _agent = agent;
        _ad_id = ad_id;
    }

    @Override
    public final void onViewAttached(JSONObject error_info, Object bridge, Object cookie) {
        // The bridge must be a View and the cookie an Activity; any other type throws
        // ClassCastException before sendAdEvent runs. Null passes both casts.
        View bridgeView = (View)bridge;
        Activity activity = (Activity)cookie;
        _agent.sendAdEvent(_agent.EVENT_INTG_WEBVIEW_ATTACHED, this._ad_id, error_info,
                bridgeView, activity);
    }

    @Override
    public final void onAdDisplayed(JSONObject error_info, Object bridge, Object cookie) {
        View bridgeView = (View)bridge;
        Activity activity = (Activity)cookie;
        _agent.sendAdEvent(_agent.EVENT_INTG_AD_DISPLAYED, this._ad_id, error_info, bridgeView,
                activity);
    }

    @Override
    public final void onAdDisplayedExtra(JSONObject error_info, Object bridge, Object cookie) {
        View bridgeView = (View)bridge;
        Activity activity = (Activity)cookie;

        _agent.sendAdEvent(_agent.EVENT_INTG_AD_DISPLAYED_EXTRA, this._ad_id, error_info,
                bridgeView, activity);
    }

    @Override
    public final void onAdClicked(JSONObject error_info, Object bridge, Object view, Object cookie) {
        View bridgeView = (View)bridge;
        Activity activity = (Activity)cookie;
        _agent.sendAdEvent(_agent.EVENT_INTG_AD_CLICKED, this._ad_id, error_info, bridgeView, view,
                activity);
    }

    /**
     * JS-originated clicks are reported with EVENT_INTG_AD_CLICKED, the same event type as
     * onAdClicked, so the handler cannot tell the two apart by type.
     */
    @Override
    public final void onAdClickedFromJs(JSONObject error_info, Object bridge, Object view, Object cookie) {
        View bridgeView = (View)bridge;
        Activity activity = (Activity)cookie;

        _agent.sendAdEvent(_agent.EVENT_INTG_AD_CLICKED, this._ad_id, error_info, bridgeView, view,
                activity);
    }

    @Override
    public final void onAdClosed(JSONObject error_info, Object bridge, Object cookie) {
        View bridgeView = (View)bridge;
        Activity activity = (Activity)cookie;
        _agent.sendAdEvent(_agent.EVENT_INTG_AD_CLOSED, this._ad_id, error_info, bridgeView,
                activity);
    }

    @Override
    public final void onCustomEvent(JSONObject error_info, Object bridge, Object cookie) {
        View bridgeView = (View)bridge;
        Activity activity = (Activity)cookie;

        _agent.sendAdEvent(_agent.EVENT_CUSTOM, this._ad_id, error_info, bridgeView,
                activity);
    }

    /**
     * The url is passed through untyped, in the argument position that click events use for the
     * view.
     */
    @Override
    public final void onWebChromeClientEvent(JSONObject error_info, Object bridge, Object url, Object cookie) {
        View bridgeView = (View)bridge;
        Activity activity = (Activity)cookie;
        _agent.sendAdEvent(_agent.EVENT_WEB_CHROME_CLIENT, this._ad_id, error_info, bridgeView, url,
                activity);
    }
}
