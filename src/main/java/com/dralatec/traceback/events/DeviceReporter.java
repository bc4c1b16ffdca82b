package com.dralatec.traceback.events;

import android.content.Context;

import com.yandex.metrica.DeferredDeeplinkParametersListener;
import com.yandex.metrica.YandexMetrica;

import java.util.Map;

/**
 * Attribution from Yandex Metrica: its deferred deep link parameters go to the sink.
 */
final class DeviceReporter implements ReferrerProvider {
    // The attribution source name and the log tag. Their values are hidden strings that are not
    // part of this code.
    static String SOURCE;
    static String logTag;

    DeviceReporter() {
    }

    @Override
    public final void load(Context context, final AttributionSink sink) {
        YandexMetrica.requestDeferredDeeplinkParameters(new DeferredDeeplinkParametersListener() {
            @Override
            public void onParametersLoaded(Map<String, String> parameters) {
                sink.send(SOURCE, parameters, null);
            }

            @Override
            public void onError(DeferredDeeplinkParametersListener.Error error, String referrer) {
                ErrorLogger.logError(logTag, String.valueOf(error), null, false);
            }
        });
    }
}
