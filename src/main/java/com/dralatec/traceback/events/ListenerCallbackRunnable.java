/*
 * Passes the JSON built by a BatchSendRunnable to that runnable's listener. BatchSendRunnable
 * posts it through ThreadPoster.runOnMainThread, so the callback runs on the main thread.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class ListenerCallbackRunnable extends SafeRunnable {
    private BatchSendRunnable outer;
    private JSONObject eventJson;

    ListenerCallbackRunnable(BatchSendRunnable outer, JSONObject eventJson) {
        this.outer = outer;
        this.eventJson = eventJson;
    }

    @Override
    public final void safeRun() {
        outer.listener.onEventGenerated(eventJson);
    }
}
