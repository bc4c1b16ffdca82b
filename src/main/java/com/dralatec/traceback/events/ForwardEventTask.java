/*
 * Posted by LocalEventForwarder, it calls the wrapped local event's onEvent with the JSON object
 * and argument array captured when the forwarder was called.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class ForwardEventTask extends SafeRunnable {
    private LocalEventForwarder parent;
    private JSONObject data;
    private Object[] args;

    ForwardEventTask(final LocalEventForwarder parent,
                     final JSONObject data,
                     final Object[] args) {
        this.parent = parent;
        this.data = data;
        this.args = args;
    }

    @Override
    public final void safeRun() {
        this.parent.localEvent.onEvent(this.data, this.args);
    }
}
