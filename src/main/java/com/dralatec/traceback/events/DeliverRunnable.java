/*
 * Hands one fetched cache key and value to an OnValueReceivedListener. FetchTask posts it with
 * ThreadPoster.postToMainThread after storing the value, and safeRun makes the single listener
 * call.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

final class DeliverRunnable extends SafeRunnable {
    private FetchTask task;
    private OnValueReceivedListener listener;
    private String key;
    private String value;

    DeliverRunnable(FetchTask task, OnValueReceivedListener listener, String key, String value) {
        this.task = task;
        this.listener = listener;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void safeRun() {
        this.listener.onValueReceived(this.key, this.value);
    }
}
