package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/**
 * Captures the arguments of one onCustomEvent call so the call can be replayed on target later.
 * The arguments are held by reference, not copied.
 */
final class CustomEventRunnable extends SafeRunnable {
    CustomEventRunnable(ConnectorAdHandler.CustomEventHolder owner,
            final IAdListener target,
            final JSONObject error_info,
            final Object bridge,
            final Object cookie) {
        super();
        this.owner = owner;

        this.target = target;
        this._error_info = error_info;
        this._bridge = bridge;
        this._cookie = cookie;
    }

    @Override
    public final void safeRun() {
        // The stored arguments are replayed in the order the constructor received them.
        this.target.onCustomEvent(this._error_info, this._bridge, this._cookie);
    }

    private ConnectorAdHandler.CustomEventHolder owner;

    private IAdListener target;

    private JSONObject _error_info;

    private Object _bridge;

    private Object _cookie;
}
