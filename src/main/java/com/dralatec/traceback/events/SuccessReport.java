/*
 * Posted by AsyncFetch when the provider returns a non-null event, so the callback's onComplete
 * receives that event from ThreadPoster.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.SafeRunnable;

final class SuccessReport extends SafeRunnable {
    private EventCallback callback;
    private AsyncFetch fetch;
    private PendingEvent result;

    SuccessReport(AsyncFetch asyncFetch, EventCallback eventCallback, PendingEvent pendingEvent) {
        this.fetch = asyncFetch;
        this.callback = eventCallback;
        this.result = pendingEvent;
    }

    @Override
    public final void safeRun() throws Exception {
        this.callback.onComplete(this.result);
    }
}
