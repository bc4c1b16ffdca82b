package com.dralatec.traceback.events;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

/**
 * Wraps a LocalEvent so its handling runs on the agent's connector handler, not on the thread that
 * raised it.
 */
final class LocalEventForwarder extends LocalEvent {
    private ConnectorAdHandler outerAgent;
    final LocalEvent localEvent;

    LocalEventForwarder(final ConnectorAdHandler outerAgent,
                        final LocalEvent localEvent) {
        this.outerAgent = outerAgent;
        this.localEvent = localEvent;
    }

    @Override
    public final void onEvent(final JSONObject jsonObject, final Object... objects) {
        // Copied before posting so the wrapped event sees this forwarder's receiver when the task
        // runs later.
        this.localEvent.setBroadcastReceiver(this.getBroadcastReceiver());

        this.outerAgent.getAgent().getConnectorHandler().post(
                new ForwardEventTask(this, jsonObject, objects));
    }
}
