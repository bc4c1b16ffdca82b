package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/**
 * Captures the arguments of one onAdClickedFromJs call so the call can be replayed on target
 * later. The arguments are held by reference, not copied.
 */
final class AdClickedFromJsRunnable extends SafeRunnable {
    AdClickedFromJsRunnable(ConnectorAdHandler.ClickedFromJsHolder owner,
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
        // This calls onAdClickedFromJs, keeping JS clicks apart from AdClickedRunnable's
        // onAdClicked.
        this.target.onAdClickedFromJs(this._error_info, this._bridge, this._view, this._cookie);
    }

    private ConnectorAdHandler.ClickedFromJsHolder owner;

    private IAdListener target;

    private JSONObject _error_info;

    private Object _bridge;

    private Object _view;

    private Object _cookie;
}
