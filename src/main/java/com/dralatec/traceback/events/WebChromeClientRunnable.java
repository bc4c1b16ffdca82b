package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/**
 * Captures the arguments of one onWebChromeClientEvent call so the call can be replayed on target
 * later. The arguments are held by reference, not copied.
 */
final class WebChromeClientRunnable extends SafeRunnable {
    WebChromeClientRunnable(ConnectorAdHandler.WebChromeClientEventHolder owner,
            final IAdListener target,
            final JSONObject error_info,
            final Object bridge,
            final Object url,
            final Object cookie) {
        super();
        this.owner = owner;

        this.target = target;
        this._error_info = error_info;
        this._bridge = bridge;
        this._cookie = cookie;
        this._url = url;
    }

    @Override
    public final void safeRun() {
        // The url goes third, before the cookie, matching the constructor's argument order rather
        // than the field declaration order.
        this.target.onWebChromeClientEvent(this._error_info, this._bridge, this._url, this._cookie);
    }

    private ConnectorAdHandler.WebChromeClientEventHolder owner;

    private IAdListener target;

    private JSONObject _error_info;

    private Object _bridge;

    private Object _cookie;

    private Object _url;
}
