/*
 * Reports activity resume and pause by building an event JSON from the activity on the connector
 * handler and sending it with the matching event constant; no other lifecycle callback inherited
 * from ActivityAdCallback is overridden here.
 */
package com.dralatec.traceback.events;

import android.app.Activity;

import org.json.JSONObject;

final class ActivityStateListener extends ActivityAdCallback {
    private ConnectorAdHandler agent;

    ActivityStateListener(final ConnectorAdHandler agent) {
        this.agent = agent;
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        final JSONObject eventJson = this.agent.createEventJson(activity);
        this.agent.sendEvent(this.agent.EVENT_ACT_RESUMED, eventJson);
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        final JSONObject eventJson = this.agent.createEventJson(activity);
        this.agent.sendEvent(this.agent.EVENT_ACT_PAUSED, eventJson);
    }
}
