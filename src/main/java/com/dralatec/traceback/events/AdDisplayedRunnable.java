/*
 * Captures the arguments of one ad-display event and replays them to the listener's onAdDisplayed
 * when safeRun is called.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class AdDisplayedRunnable extends SafeRunnable {
    AdDisplayedRunnable(ConnectorAdHandler.DisplayedHolder owner,
            final IAdListener target,
            final JSONObject data,
            final Object adView,
            final Object host) {
        super();
        this.owner = owner;

        // Nothing is validated here; a null target surfaces as a NullPointerException only when
        // safeRun runs, and data is held by reference rather than copied.
        this.target = target;
        this.data = data;
        this.adView = adView;
        this.host = host;
    }

    @Override
    public final void safeRun() {
        this.target.onAdDisplayed(this.data, this.adView, this.host);
    }

    private ConnectorAdHandler.DisplayedHolder owner;

    private IAdListener target;

    private JSONObject data;

    private Object adView;

    private Object host;
}
