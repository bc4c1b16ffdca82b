package com.dralatec.traceback.events;

import com.dralatec.traceback.OnValueReceivedListener;

final class ValueFetchCallback implements SettingsReadyCallback
{
    final ValueLoader loader;
    final String cacheKey;
    final String fullKey;
    final OnValueReceivedListener listener;

    ValueFetchCallback(ValueLoader loader, String cacheKey, String fullKey, OnValueReceivedListener listener)
    {
        this.loader = loader;
        this.cacheKey = cacheKey;
        this.fullKey = fullKey;
        this.listener = listener;
    }

    @Override
    public final void onReady(SettingsManager executor)
    {
        this.loader.store.checkFreshAsync(this.cacheKey, executor.getMaxAge(), new ValueFetchListener(this, executor));
    }
}
