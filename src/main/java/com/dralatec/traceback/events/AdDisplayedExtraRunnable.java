/*
 * Captures the arguments of one extra-display event and replays them to the listener's
 * onAdDisplayedExtra when safeRun is called, so construction and delivery can happen at different
 * times.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class AdDisplayedExtraRunnable extends SafeRunnable {
    AdDisplayedExtraRunnable(ConnectorAdHandler.DisplayedExtraHolder owner,
            final IAdListener target,
            final JSONObject data,
            final Object adView,
            final Object host) {
        super();
        this.owner = owner;

        this.target = target;
        this.data = data;
        this.adView = adView;
        this.host = host;
    }

    @Override
    public final void safeRun() {
        // Arguments go in the order data, view, host, the same order the constructor takes them.
        this.target.onAdDisplayedExtra(this.data, this.adView, this.host);
    }

    private ConnectorAdHandler.DisplayedExtraHolder owner;

    private IAdListener target;

    private JSONObject data;

    private Object adView;

    private Object host;
}
