package com.dralatec.traceback.events;

import android.content.Context;

import com.tenjin.android.Callback;
import com.tenjin.android.TenjinSDK;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Attribution from Tenjin: the deep link data of the instance the app started goes to the sink.
 */
final class TenjinReporter implements ReferrerProvider {
    // The attribution source name and the log tag. Their values are hidden strings that are not
    // part of this code.
    static String SOURCE;
    static String logTag;

    private ServiceHolder fieldLocator = new ServiceHolder();

    TenjinReporter() {
    }

    @Override
    public final void load(Context context, final AttributionSink sink) {
        try {
            // The app's own instance is the static field of type TenjinSDK inside TenjinSDK
            Field instanceField = fieldLocator.getFieldFinder().findFieldByType(TenjinSDK.class, TenjinSDK.class,
                    0, true, Modifier.STATIC, 0, false, 0);
            if (instanceField == null) {
                return;
            }
            instanceField.setAccessible(true);
            TenjinSDK instance = (TenjinSDK) instanceField.get(null);
            if (instance == null) {
                return;
            }
            instance.getDeeplink(new Callback() {
                @Override
                public void onSuccess(boolean clickedTenjinLink, boolean isFirstSession, Map<String, String> data) {
                    sink.send(SOURCE, data, null);
                }
            });
        } catch (Throwable t) {
            ErrorLogger.logError(logTag, t.getLocalizedMessage(), t, false);
        }
    }
}
