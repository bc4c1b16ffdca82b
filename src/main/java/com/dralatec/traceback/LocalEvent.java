package com.dralatec.traceback;

import android.content.BroadcastReceiver;

import org.json.JSONObject;

/**
 * A listener of a local (in-app) event: it receives the event's data and extra objects.
 */
public abstract class LocalEvent {

    private BroadcastReceiver broadcastReceiver;

    public abstract void onEvent(JSONObject data, Object... args);

    /** @return the receiver registered for this event */
    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    public void setBroadcastReceiver(BroadcastReceiver receiver) {
        broadcastReceiver = receiver;
    }

    /**
     * @return the extra object at {@code index}, or {@code null} if there is none
     */
    protected Object getParam(int index, Object[] args) {
        if (args == null || index < 0 || index >= args.length) {
            return null;
        }
        return args[index];
    }
}
