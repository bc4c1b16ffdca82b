/*
 * Captures the arguments of one ad click at construction and replays them to the listener's
 * onAdClicked when safeRun is called, so the event can be built now and delivered later.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class AdClickedRunnable extends SafeRunnable {
    AdClickedRunnable(ConnectorAdHandler.ClickedHolder owner, 
            final IAdListener target,
            final JSONObject data,
            final Object adView,
            final Object extra,
            final Object host) {
        super();
        this.owner = owner;

        // Nothing here checks for null; a null target only fails, with NullPointerException, once
        // safeRun runs.
        this.target = target;
        this.data = data;
        this.adView = adView;
        this.extra = extra;
        this.host = host;
    }

    @Override
    public final void safeRun() {
        // The extra is passed between the adView and the host, matching the listener signature.
        this.target.onAdClicked(this.data, this.adView, this.extra, this.host);
    }

    private ConnectorAdHandler.ClickedHolder owner;

    private IAdListener target;

    private JSONObject data;

    private Object adView;

    private Object extra;

    private Object host;
}
