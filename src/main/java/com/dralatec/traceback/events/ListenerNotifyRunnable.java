/*
 * Passes the finished single-event JSON from a SendEventRunnable to that runnable's listener.
 * SendEventRunnable posts it with ThreadPoster.runOnMainThread, so the listener runs on the main
 * thread.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class ListenerNotifyRunnable extends SafeRunnable {
    private JSONObject eventJson;
    private SendEventRunnable outer;

    ListenerNotifyRunnable(SendEventRunnable outer, JSONObject eventJson) {
        this.outer = outer;
        this.eventJson = eventJson;
    }

    @Override
    public final void safeRun() {
        outer.listener.onEventGenerated(eventJson);
    }
}
