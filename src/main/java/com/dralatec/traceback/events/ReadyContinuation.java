/*
 * Runs when the network receiver invokes it after a fetch found no connection. It removes itself
 * as a listener, then resubmits the same callback and provider through the fetcher's runTask.
 */
package com.dralatec.traceback.events;

final class ReadyContinuation implements Action {
    private EventCallback callback;
    private AsyncFetch fetch;
    private RemoteFetcher.ResultProvider provider;

    ReadyContinuation(AsyncFetch asyncFetch, EventCallback eventCallback, RemoteFetcher.ResultProvider resultProvider) {
        this.fetch = asyncFetch;
        this.callback = eventCallback;
        this.provider = resultProvider;
    }

    @Override
    public final void perform() {
        // Removing itself first means later notifications do not resubmit this request again.
        this.fetch.fetcher.networkReceiver.removeListener(this);
        this.fetch.fetcher.runTask(this.callback, this.provider);
    }
}
