/*
 * Makes a local event's onEvent run from the connector handler's queue instead of on the caller:
 * it copies its own broadcast receiver onto the wrapped event, then posts a ForwardEventTask. The
 * receiver is set on the shared wrapped object, not captured in the task, so the task sees
 * whatever was set last.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class LocalEventForwarder extends LocalEvent {
    private ConnectorAdHandler handler;
    final LocalEvent localEvent;

    LocalEventForwarder(final ConnectorAdHandler handler,
                        final LocalEvent localEvent) {
        this.handler = handler;
        this.localEvent = localEvent;
    }

    @Override
    public final void onEvent(final JSONObject jsonObject, final Object... objects) {
        this.localEvent.setBroadcastReceiver(this.getBroadcastReceiver());

        this.handler.getAgent().getConnectorHandler().post(
                new ForwardEventTask(this, jsonObject, objects));
    }
}
