/*
 * Captures the arguments of one ad-closed event and replays them to the listener's onAdClosed when
 * safeRun is called; unlike the click runnables it carries no extra argument.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class AdClosedRunnable extends SafeRunnable {
    AdClosedRunnable(ConnectorAdHandler.ClosedHolder owner,
            final IAdListener target,
            final JSONObject data,
            final Object adView,
            final Object host) {
        super();
        this.owner = owner;

        this.target = target;
        // Kept by reference, so the listener sees the JSONObject as it stands when safeRun runs.
        this.data = data;
        this.adView = adView;
        this.host = host;
    }

    @Override
    public final void safeRun() {
        this.target.onAdClosed(this.data, this.adView, this.host);
    }

    private ConnectorAdHandler.ClosedHolder owner;

    private IAdListener target;

    private JSONObject data;

    private Object adView;

    private Object host;
}
