/*
 * Network-listener action that restarts a fetch deferred while offline. FetchTask registers it.
 * perform removes it from the receiver and then enqueues a new ValueFetchCallback, so the
 * freshness check runs again before any new FetchTask.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.OnValueReceivedListener;

final class RetryAction implements Action {
    private FetchTask task;
    private String fullKey;
    private String cacheKey;
    private OnValueReceivedListener listener;

    RetryAction(FetchTask task, String fullKey, String cacheKey, OnValueReceivedListener listener) {
        this.task = task;
        this.fullKey = fullKey;
        this.cacheKey = cacheKey;
        this.listener = listener;
    }

    @Override
    public final void perform() {
        this.task.owner.callback.loader.fetcher.getNetworkReceiver().removeListener(this);
        // The arguments go in the order loader, cacheKey, fullKey, matching the ValueFetchCallback
        // constructor, which takes the cache key before the URL.
        this.task.owner.callback.loader.manager.enqueue(new ValueFetchCallback(this.task.owner.callback.loader, this.cacheKey, this.fullKey, this.listener), false);
    }
}
