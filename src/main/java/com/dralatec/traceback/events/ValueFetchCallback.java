/*
 * Settings-ready step for one request. Once the manager calls onReady, the store checks cacheKey
 * against manager.getMaxAge() asynchronously, and a ValueFetchListener decides from the answer
 * whether to start a FetchTask.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.OnValueReceivedListener;

final class ValueFetchCallback implements SettingsReadyCallback
{
    final ValueLoader loader;
    final String cacheKey;
    final String url;
    final OnValueReceivedListener listener;

    ValueFetchCallback(ValueLoader loader, String cacheKey, String url, OnValueReceivedListener listener)
    {
        this.loader = loader;
        this.cacheKey = cacheKey;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public final void onReady(SettingsManager manager)
    {
        this.loader.store.checkFreshAsync(this.cacheKey, manager.getMaxAge(), new ValueFetchListener(this, manager));
    }
}
