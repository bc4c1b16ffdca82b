/*
 * Captures the arguments of one web chrome client event, including an untyped extra, and replays
 * them to the listener's onWebChromeClientEvent when safeRun is called.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class WebChromeClientRunnable extends SafeRunnable {
    WebChromeClientRunnable(ConnectorAdHandler.WebChromeClientEventHolder owner,
            final IAdListener target,
            final JSONObject data,
            final Object adView,
            final Object extra,
            final Object host) {
        super();
        this.owner = owner;

        this.target = target;
        // Values are stored by reference without checks; a null target throws NullPointerException
        // only when safeRun runs, and later edits to data reach the listener.
        this.data = data;
        this.adView = adView;
        this.host = host;
        this.extra = extra;
    }

    @Override
    public final void safeRun() {
        // The extra goes third, before the host, matching the constructor's argument order rather
        // than the field declaration order.
        this.target.onWebChromeClientEvent(this.data, this.adView, this.extra, this.host);
    }

    private ConnectorAdHandler.WebChromeClientEventHolder owner;

    private IAdListener target;

    private JSONObject data;

    private Object adView;

    private Object host;

    private Object extra;
}
