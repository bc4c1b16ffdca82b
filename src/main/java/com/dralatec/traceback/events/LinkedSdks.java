package com.dralatec.traceback.events;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.AttributionListener;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.tenjin.android.TenjinSDK;
import com.yandex.metrica.YandexMetrica;

import net.singular.sdk.Singular;

/**
 * Build flags: whether the third-party SDK classes are linked into this build, so that they can be
 * used directly instead of being looked up by name.
 */
final class LinkedSdks {
    /** @return whether Kochava's tracker and listener classes are linked in */
    static boolean isKochavaLinked() {
        try {
            return Tracker.class != null && AttributionUpdateListener.class != null
                    && AttributionListener.class != null;
        } catch (LinkageError e) {
            return false;
        }
    }

    /** @return whether any of the attribution SDKs is linked in */
    static boolean isAnyAttributionSdkLinked() {
        Class<?>[] classes = new Class<?>[6];
        try {
            classes[0] = AppsFlyerLib.class;
        } catch (LinkageError ignored) {
        }
        try {
            classes[1] = Adjust.class;
        } catch (LinkageError ignored) {
        }
        try {
            classes[2] = Tracker.class;
        } catch (LinkageError ignored) {
        }
        try {
            classes[3] = Singular.class;
        } catch (LinkageError ignored) {
        }
        try {
            classes[4] = TenjinSDK.class;
        } catch (LinkageError ignored) {
        }
        try {
            classes[5] = YandexMetrica.class;
        } catch (LinkageError ignored) {
        }
        for (Class<?> linked : classes) {
            if (linked != null) {
                return true;
            }
        }
        return false;
    }
}
