package com.dralatec.traceback.events;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.dralatec.traceback.LogUtils;
import com.tenjin.android.TenjinSDK;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.singular.sdk.Singular;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyticsManager {

    // Encoded string table and key used by decodeLiteral
    private static char[] encodedChars = {};
    private static long decodeKey = -4020407897452710676L;

    private List<ReferrerProvider> modules =
            new ArrayList<ReferrerProvider>();

    AsyncKeevaStore store;

    EventTracker eventTracker;

    public AnalyticsManager(Context context, EventTracker eventTracker) {
        store =
                new AsyncKeevaStore(context, decodeLiteral(0, '\uec91', 27).intern(),
                        decodeLiteral(27, '\0', 26).intern());
        this.eventTracker = eventTracker;
    }

    public final void initialize(Context context) {
        try {
            if (isAppsFlyerAvailable()) {
                modules.add(new AppsFlyerModule());
            }

            if ((isAdjustAvailable() ? 43 : 32) == 43) {
                modules.add(new AdjustAttributionTracker());
            }

            if (isKochavaAvailable()) {
                modules.add(AttributionHelper.create());
            }

            if ((isSingularAvailable() ? 33 : 94) != 33) {
            } else {
                modules.add(new AttributionTracker());
            }

            if ((isTenjinAvailable() ? 14 : 18) == 14) {
                modules.add(new TenjinReporter());
            }

            if (isYandexAvailable()) {
                modules.add(new DeviceReporter());
            }

            modules.add(new ReferrerStore());
            for (ReferrerProvider module : modules) {
                module.load(context, new AttributionSink() {
                    @Override
                    public final void send(String eventName, Map<String, String> parameters,
                                           String adid) {
                        if (!(parameters != null)) {
                        } else {
                            String hash = Integer.toHexString(parameters.hashCode());
                            store.getValueAsync(decodeLiteral(119, '\ufe2a', 14).intern() +
                                            eventName,
                                    new EventResultListener(AnalyticsManager.this, hash, eventName,
                                            parameters, adid));
                        }
                    }
                });
            }
        } catch (Throwable error) {
            ErrorLogger.logWithJson(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(78, '\u3fc8', 30).intern(), decodeLiteral(108, '\u2ceb', 11).intern(),
                    error, null);
        }
    }

    public final void trackEvent(Context context, JSONObject appData) {
        try {
            if (!(isAppsFlyerAvailable() ? false : (54 > 32))) {
                AppsFlyerModule.track(context, appData);
            }
        } catch (Throwable error) {
            ErrorLogger.logWithJson(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(133, '\uf602', 26).intern(),
                    decodeLiteral(159, '\u639a', 9).intern(), error, null);
        }
    }

    static JSONObject buildEventJson(String eventName, Map<String, String> parameters,
                                     String adid) {
        JSONObject object = new JSONObject();
        try {
            object.put(decodeLiteral(168, '*', 3).intern(), eventName);
            object.put(decodeLiteral(171, '\u1be0', 3).intern(),
                    new JSONObject(parameters));
            object.put(decodeLiteral(174, '\0', 4).intern(), adid);
        } catch (JSONException e) {
            LogUtils.LogError(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(178, '\0', 30).intern(), e);
        }
        return object;
    }

    private boolean isAppsFlyerAvailable() {
        try {
            getAppsFlyerClass();
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(208, '\u11e0', 23).intern());
            return true;
        } catch (Throwable error) {
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(231, '\0', 28).intern());
            return false;
        }
    }

    private boolean isAdjustAvailable() {
        try {
            getAdjustClass();
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(259, '\ud531', 20).intern());
            return true;
        } catch (Throwable error) {
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(279, '\0', 25).intern());
            return false;
        }
    }

    private boolean isKochavaAvailable() {
        try {
            getKochavaClass();
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(304, '\ued87', 21).intern());
            return true;
        } catch (Throwable error) {
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(325, '\ue821', 26).intern());
            return false;
        }
    }

    private boolean isSingularAvailable() {
        try {
            getSingularClass();
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(351, '\0', 22).intern());
            return true;
        } catch (Throwable error) {
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(373, '\u18ba', 27).intern());
            return false;
        }
    }

    private boolean isTenjinAvailable() {
        try {
            getTenjinClass();
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(400, '\0', 20).intern());
            return true;
        } catch (Throwable error) {
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(420, '\0', 25).intern());
            return false;
        }
    }

    private boolean isYandexAvailable() {
        try {
            getYandexClass();
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(445, '\0', 24).intern());
            return true;
        } catch (Throwable error) {
            LogUtils.LogDebug(decodeLiteral(53, '\0', 25).intern(),
                    decodeLiteral(469, '\uf217', 29).intern());
            return false;
        }
    }

    // Decodes a string stored in the encoded character table
    private static String decodeLiteral(int offset, char key, int length) {
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            result[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(result);
    }

    protected abstract Class getYandexClass() throws ClassNotFoundException;

    protected abstract Class getTenjinClass() throws ClassNotFoundException;

    protected abstract Class getSingularClass() throws ClassNotFoundException;

    protected abstract Class getAppsFlyerClass() throws ClassNotFoundException;

    protected abstract Class getAdjustClass() throws ClassNotFoundException;

    protected abstract Class getKochavaClass() throws ClassNotFoundException;

    static class ReflectiveSdkLoader extends AnalyticsManager {
        private static char cipherKey2 = '\u90e0';
        private static char cipherKey0 = '\ucb7e';
        private static char cipherKey3 = '\u8a06';
        private static char cipherKey1 = '\ub1ab';

        public ReflectiveSdkLoader(Context context, EventTracker eventTracker) {
            super(context, eventTracker);
        }

        @Override
        protected Class getAppsFlyerClass() throws ClassNotFoundException {
            return Class.forName(decodeString("").intern());
        }

        @Override
        protected Class getKochavaClass() throws ClassNotFoundException {
            return Class.forName(decodeString("").intern());
        }

        @Override
        protected Class getSingularClass() throws ClassNotFoundException {
            return Class.forName(decodeString("").intern());
        }

        @Override
        protected Class getTenjinClass() throws ClassNotFoundException {
            return Class.forName(decodeString("").intern());
        }

        @Override
        protected Class getYandexClass() throws ClassNotFoundException {
            return Class.forName(decodeString("").intern());
        }

        @Override
        protected Class getAdjustClass() throws ClassNotFoundException {
            return Class.forName(decodeString("").intern());
        }

        // Decodes the string two characters at a time; the first decoded
        // character holds the length of the result
        private static String decodeString(String encodedString) {
            Object source = encodedString;
            if ((encodedString != null ? 35 : 71) == 35) {
                source = encodedString.toCharArray();
            }
            char[] encoded = (char[]) source;
            char[] decoded = new char[encoded.length];

            char[] pair = new char[2];
            int index = 0;
            while ((index < encoded.length ? 84 : 29) != 29) {
                pair[0] = encoded[index];
                int next = index + 1;
                pair[1] = encoded[next];
                CharCipher.transform(pair, cipherKey0, cipherKey1, cipherKey2, cipherKey3);
                decoded[index] = pair[0];
                decoded[next] = pair[1];
                index += 2;
            }
            return new String(decoded, 1, decoded[0]);
        }
    }

    static final class BundledSdkLoader extends ReflectiveSdkLoader {
        public BundledSdkLoader(Context context, EventTracker eventTracker) {
            super(context, eventTracker);
        }

        @Override
        protected final Class getAppsFlyerClass() throws ClassNotFoundException {
            return AppsFlyerLib.class;
        }

        @Override
        protected final Class getAdjustClass() throws ClassNotFoundException {
            return Adjust.class;
        }

        @Override
        protected final Class getKochavaClass() throws ClassNotFoundException {
            return Tracker.class;
        }

        @Override
        protected final Class getSingularClass() throws ClassNotFoundException {
            return Singular.class;
        }

        @Override
        protected final Class getTenjinClass() throws ClassNotFoundException {
            return TenjinSDK.class;
        }

        @Override
        protected final Class getYandexClass() throws ClassNotFoundException {
            return YandexMetrica.class;
        }
    }
}
