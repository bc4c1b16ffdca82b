package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/**
 * Captures the arguments of one onAdClicked call, including the clicked view, so the call can be
 * replayed on target later. The arguments are held by reference, not copied.
 */
final class AdClickedRunnable extends SafeRunnable {
    AdClickedRunnable(ConnectorAdHandler.ClickedHolder owner, 
            final IAdListener target,
            final JSONObject error_info,
            final Object bridge,
            final Object view,
            final Object cookie) {
        super();
        this.owner = owner;

        this.target = target;
        this._error_info = error_info;
        this._bridge = bridge;
        this._view = view;
        this._cookie = cookie;
    }

    @Override
    public final void safeRun() {
        // The view is passed between the bridge and the cookie, matching the listener signature.
        this.target.onAdClicked(this._error_info, this._bridge, this._view, this._cookie);
    }

    private ConnectorAdHandler.ClickedHolder owner;

    private IAdListener target;

    private JSONObject _error_info;

    private Object _bridge;

    private Object _view;

    private Object _cookie;
}
