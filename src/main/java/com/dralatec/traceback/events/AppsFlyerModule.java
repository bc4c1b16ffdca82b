package com.dralatec.traceback.events;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Attribution from AppsFlyer: its install conversion data goes to the sink, and app data is
 * tracked through it.
 */
final class AppsFlyerModule implements ReferrerProvider {
    // The attribution source name and the tracked event name. Their values are hidden strings that
    // are not part of this code.
    static String SOURCE;
    static String APP_DATA_EVENT;
    static String logTag;

    AppsFlyerModule() {
    }

    @Override
    public final void load(Context context, final AttributionSink sink) {
        AppsFlyerLib.getInstance().registerConversionListener(context, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                sink.send(SOURCE, conversionData, null);
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                ErrorLogger.logError(logTag, errorMessage, null, false);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                sink.send(SOURCE, attributionData, null);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                ErrorLogger.logError(logTag, errorMessage, null, false);
            }
        });
    }

    static void track(Context context, JSONObject appData) {
        Map<String, Object> values = new HashMap<String, Object>(JsonHelper.toStringMap(appData));
        AppsFlyerLib.getInstance().trackEvent(context, APP_DATA_EVENT, values);
    }
}
