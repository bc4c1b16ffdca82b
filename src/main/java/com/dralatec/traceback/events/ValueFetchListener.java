/*
 * Receives the store's asynchronous boolean answer. The first answer for a loader is latched into
 * loader.fromCache, with loaded marking it as set. A FetchTask for the callback's URL starts only
 * when the manager allows reporting and that latched value is true.
 */
package com.dralatec.traceback.events;

final class ValueFetchListener implements AsyncKeevaStore.BooleanResultListener
{
    private SettingsManager manager;
    final ValueFetchCallback callback;

    ValueFetchListener(ValueFetchCallback callback, SettingsManager manager)
    {
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public final void onResult(boolean fresh)
    {
        synchronized (this)
        {
            // The lock is this listener's own; the loaded flag alone keeps later answers from
            // overwriting the first one.
            if (!this.callback.loader.loaded)
            {
                this.callback.loader.fromCache = fresh;
                this.callback.loader.loaded = true;
            }
        }

        if (this.manager.isReportingAllowed() && this.callback.loader.fromCache)
        {
            UrlUtils.executeTask(new FetchTask(this), this.callback.url, this.callback.cacheKey, this.callback.listener);
        }
    }
}
