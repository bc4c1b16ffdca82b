package com.dralatec.traceback.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kochava.base.AttributionListener;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper that wraps Kochava's attribution listeners and reports the
 * attribution it receives to an {@link AttributionSink}.
 */
public abstract class AttributionHelper implements ReferrerProvider {

    /**
     * Creates the Kochava attribution helper `KochavaAttributionHelper` when
     * LinkedSdks reports it as available.
     * Otherwise will create the default attribution helper
     * `DefaultAttributionHelper`.
     *
     * @return attribution helper instance
     */
    public static AttributionHelper create() {
        if (LinkedSdks
                .isKochavaLinked()) {
            return new KochavaAttributionHelper();
        } else {
            return new DefaultAttributionHelper();
        }
    }

    abstract protected Class attributionListenerClass()
            throws ClassNotFoundException;

    abstract protected Class attributionUpdateListenerClass()
            throws ClassNotFoundException;

    // Offset subtracted from every char by decodeString.
    private static int decodeOffset = 150;

    boolean enabled = true;
    int attempts = 0;

    ServiceHolder primaryStore = new ServiceHolder();

    ServiceHolder secondaryStore = new ServiceHolder();


    final boolean hasListenerClass() {
        try {
            attributionListenerClass();
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    final boolean hasUpdateListenerClass() {
        try {
            attributionUpdateListenerClass();
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public final void load(Context context,
                           final AttributionSink sink) {

        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                attemptAttribution(sink);
            }
        });
    }

    private void attemptAttribution(final AttributionSink sink) {
        try {
            new Handler().post(new SafeRunnable() {
                /**
                 * Looks up the Tracker instance and searches its fields for
                 * an AttributionUpdateListener or an AttributionListener.
                 * If found, wraps it with an instance of our own listener
                 * wrapper, {@link UpdateListenerWrapper} or
                 * {@link ListenerWrapper}, that will wrap the original
                 * listener.
                 */
                @Override
                public void safeRun() {
                    try {
                        Field instanceField = secondaryStore.getFieldFinder()
                                .findFieldByType(Tracker.class, Tracker.class,
                                        0,
                                        true,
                                        Modifier.STATIC,
                                        0, false,
                                        0);
                        instanceField.setAccessible(true);

                        Object tracker = instanceField.get(null);

                        List<String> excludeClasses =
                                Arrays.asList(decodeString(17, 7, 244, true,
                                        "").intern());

                        FieldGetter fieldGetter = new FieldGetter() {
                            @Override
                            public Field[] get(Object obj) {
                                return FieldFinder
                                        .getAllFields(obj.getClass(), true,
                                                -1);
                            }
                        };

                        if (hasUpdateListenerClass()) {
                            ObjectField field =
                                    primaryStore.getFieldScanner()
                                            .find(
                                            tracker,
                                            new ObjectFieldChecker() {
                                                @Override
                                                public boolean check(
                                                        ObjectField f) {
                                                    return
                                                        AttributionUpdateListener
                                                        .class
                                                        .isAssignableFrom(
                                                            f
                                                        .getField()
                                                        .getType()
                                                    );
                                                }
                                            }, fieldGetter,
                                            excludeClasses,
                                            4, false
                                    );
                            if (field != null) {
                                AttributionUpdateListener listener =
                                        (AttributionUpdateListener) field
                                                .getValue();
                                if (!(listener instanceof
                                        UpdateListenerWrapper)) {
                                    AttributionUpdateListener wrapper =
                                            new UpdateListenerWrapper(listener,
                                                    sink);

                                    field.setValue(wrapper);
                                }
                            }
                        } else if (hasListenerClass()) {
                            ObjectField field =
                                primaryStore.getFieldScanner()
                                    .find(
                                        tracker,
                                        new ObjectFieldChecker() {
                                            @Override
                                            public boolean check(
                                                    ObjectField f) {
                                                return AttributionListener
                                                        .class
                                                        .isAssignableFrom(
                                                            f
                                                                .getField()
                                                                .getType()
                                                        );
                                            }
                                        },
                                        fieldGetter,
                                        excludeClasses,
                                        4, false
                                );
                            if (field != null) {
                                AttributionListener listener =
                                        (AttributionListener) field.getValue();
                                if (!(listener instanceof ListenerWrapper)) {
                                    AttributionListener wrapper =
                                            new ListenerWrapper(listener, sink);

                                    field.setValue(wrapper);
                                }
                            }
                        }

                    } catch (Throwable err) {
                        ErrorLogger.logWithJson(
                                decodeString(23, 21, 242, true, "").intern(),
                                decodeString(25, 9, 249, false, "").intern(),
                                decodeString(7, 7, 250, true, "").intern(),
                                err, null
                        );
                    }
                }
            });
            reportAttribution(sink);

            synchronized (AttributionHelper.class) {
                attempts += 1;
                if (enabled && attempts < 5) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            AttributionHelper.this.attemptAttribution(sink);
                        }
                    }, 5000);
                }
            }
        } catch (Throwable err) {
            synchronized (AttributionHelper.class) {
                enabled = false;
            }
        }
    }

    /**
     * Retrieves attribution from the Kochava tracker and, if present, sends
     * it together with the device id to the given sink.
     *
     * @param sink sink to report attribution to
     */
    final void reportAttribution(final AttributionSink sink) {
        String attribution = Tracker.getAttribution();
        if (attribution == null) {
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put(decodeString(4, 3, 252, false, "").intern(), attribution);
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            private static final char KEY_A = '\u0759';
            private static final char KEY_B = '\u2727';
            private static final char KEY_C = '\u3532';
            private static final char KEY_D = '\u4eb2';

            @Override
            public final void safeRun() throws Exception {
                sink.send(
                        decodePair("").intern(), params,
                        fetchDeviceId()
                );
            }

            private String decodePair(String text) {
                char[] textChars = text != null ? text.toCharArray() : null;
                char[] decoded = new char[textChars.length];
                char[] pair = new char[2];
                for (int i = 0; i < textChars.length; i += 2) {
                    pair[0] = textChars[i];
                    pair[1] = textChars[i + 1];
                    CharCipher.transform(pair, KEY_A, KEY_B, KEY_C, KEY_D);
                    decoded[i] = pair[0];
                    decoded[i + 1] = pair[1];
                }
                // The first decoded char holds the length of the text.
                return new String(decoded, 1, decoded[0]);
            }
        });
    }

    // Returns null when the tracker fails to provide a device id.
    private static String fetchDeviceId() {
        try {
            return Tracker.getDeviceId();
        } catch (Throwable throwable) {
            LogUtils.LogError(decodeString(23, 21, 242, true, "").intern(),
                    decodeString(31, 8, 243, false, "").intern(), throwable);
            return null;
        }
    }

    /**
     * Decodes text by shifting every char, rotating the result left by
     * {@code rotation} chars and optionally reversing it.
     */
    static String decodeString(int length, int rotation, int shift,
                               boolean reverse, String text) {
        char[] textChars = text != null ? text.toCharArray() : null;

        char[] shifted = new char[length];
        for (int i = 0; i < length; i++) {
            shifted[i] = (char) (textChars[i] + shift);
            shifted[i] -= decodeOffset;
        }

        if (rotation > 0) {
            char[] temp = new char[length];
            System.arraycopy(shifted, 0, temp, 0, length);
            System.arraycopy(temp, 0, shifted, length - rotation, rotation);
            System.arraycopy(temp, rotation, shifted, 0, length - rotation);
        }

        char[] retChars;
        if (reverse) {
            retChars = new char[length];
            for (int i = 0; i < length; i++) {
                retChars[i] = shifted[length - i - 1];
            }
        } else {
            retChars = shifted;
        }
        return new String(retChars);
    }

    /**
     * AttributionUpdateListener wrapper.
     */
    final class UpdateListenerWrapper
            implements AttributionUpdateListener {

        private static final long SEED = 1592027137027463549L;

        private AttributionSink sink;
        private AttributionUpdateListener delegate;

        private AttributionHelper owner = AttributionHelper.this;

        UpdateListenerWrapper(AttributionUpdateListener delegate,
                              AttributionSink sink) {
            this.delegate = delegate;
            this.sink = sink;
        }

        @Override
        public void onAttributionUpdated(String response) {
            try {
                owner.reportAttribution(sink);
            } catch (Throwable throwable) {
                ErrorLogger
                        .logError(decode("").intern(), decode("").intern(),
                                throwable, false);
            }
            if (this.delegate != null) {
                this.delegate.onAttributionUpdated(response);
            }
        }

        private String decode(String text) {
            char[] textChars = text != null ? text.toCharArray() : null;
            char[] decoded = CharArrayTransform.transform(SEED, textChars);
            // The first four chars are the key for the rest.
            for (int i = 4; i < decoded.length; i++) {
                decoded[i] = (char) (int) (decoded[i] ^ decoded[i % 4]
                        ^ (i - 4) * SEED);
            }
            return new String(decoded, 4, decoded.length - 4);
        }
    }

    /**
     * AttributionListener Wrapper.
     */
    final class ListenerWrapper implements AttributionListener {

        private static final char KEY_A = '\uf5b5';
        private static final char KEY_B = '\u91d5';
        private static final char KEY_C = '\u6b65';
        private static final char KEY_D = '\u9705';

        private AttributionListener delegate;
        private AttributionSink sink;

        private AttributionHelper owner = AttributionHelper.this;

        ListenerWrapper(AttributionListener delegate,
                        AttributionSink sink) {
            this.delegate = delegate;
            this.sink = sink;
        }

        @Override
        public void onAttributionReceived(String attribution) {
            try {
                owner.reportAttribution(sink);
            } catch (Throwable throwable) {
                ErrorLogger.logError(decodePair("").intern(),
                        decodePair("").intern(),
                        throwable, false
                );
            }
            if (this.delegate != null) {
                this.delegate.onAttributionReceived(attribution);
            }
        }

        private String decodePair(String text) {
            char[] textChars = text != null ? text.toCharArray() : null;
            char[] decoded = new char[textChars.length];
            char[] pair = new char[2];
            for (int i = 0; i < textChars.length; i += 2) {
                pair[0] = textChars[i];
                pair[1] = textChars[i + 1];
                CharCipher.transform(pair, KEY_A, KEY_B, KEY_C, KEY_D);
                decoded[i] = pair[0];
                decoded[i + 1] = pair[1];
            }
            // The first decoded char holds the length of the text.
            return new String(decoded, 1, decoded[0]);
        }
    }




    /**
     * Attribution helper that resolves the Kochava listener classes by name.
     */
    static class DefaultAttributionHelper extends AttributionHelper {

        private static char gridKey = '\u0005';
        private static char[] gridAlphabet = {};

        @Override
        protected Class attributionListenerClass()
                throws ClassNotFoundException {
            return Class.forName(decodeGrid("",
                    36, (byte) 112).intern()
            );
        }

        @Override
        protected Class attributionUpdateListenerClass()
                throws ClassNotFoundException {
            return Class.forName(decodeGrid("",
                    42, (byte) 18).intern()
            );
        }

        /**
         * Decodes text pair by pair through the char grid; equal pairs and
         * an odd trailing char are only shifted by {@code shift}.
         */
        private static String decodeGrid(String text, int length,
                                         byte shift) {
            char[] textChars = text != null ? text.toCharArray() : null;

            char[] alphabet = gridAlphabet;
            char key = gridKey;
            char[] decoded = new char[length];
            if (length % 2 != 0) {
                --length;
                decoded[length] = (char) (textChars[length] - shift);
            }
            if (length > 1) {
                for (int i = 0; i < length; i += 2) {
                    char firstChar = textChars[i];
                    char secondChar = textChars[i + 1];
                    if (firstChar == secondChar) {
                        decoded[i] = (char) (firstChar - shift);
                        decoded[i + 1] = (char) (secondChar - shift);
                        continue;
                    }
                    int firstIndex = MathUtils.divide(firstChar, key);
                    int firstModulo = MathUtils.remainder(firstChar, key);
                    int secondIndex = MathUtils.divide(secondChar, key);
                    int secondModulo = MathUtils.remainder(secondChar, key);
                    if (firstModulo == secondModulo) {
                        int previousFirst = MathUtils.previousIndex(
                                firstIndex, key);
                        int previousSecond = MathUtils.previousIndex(
                                secondIndex, key);
                        int decodedFirst = MathUtils.multiplyAdd(
                                previousFirst, firstModulo, key);
                        int decodedSecond = MathUtils.multiplyAdd(
                                previousSecond, secondModulo, key);
                        decoded[i]     = alphabet[decodedFirst];
                        decoded[i + 1] = alphabet[decodedSecond];
                    } else if (firstIndex == secondIndex) {
                        int previousFirst = MathUtils.previousIndex(
                                firstModulo, key);
                        int previousSecond = MathUtils.previousIndex(
                                secondModulo, key);
                        int decodedFirst = MathUtils.multiplyAdd(
                                firstIndex, previousFirst, key);
                        int decodedSecond = MathUtils.multiplyAdd(
                                secondIndex, previousSecond, key);
                        decoded[i]     = alphabet[decodedFirst];
                        decoded[i + 1] = alphabet[decodedSecond];
                    } else {
                        int decodedFirst = MathUtils.multiplyAdd(
                                firstIndex, secondModulo, key);
                        int decodedSecond = MathUtils.multiplyAdd(
                                secondIndex, firstModulo, key);
                        decoded[i]     = alphabet[decodedFirst];
                        decoded[i + 1] = alphabet[decodedSecond];
                    }
                }
            }

            return new String(decoded);
        }
    }

    /**
     * Attribution helper that uses the Kochava listener classes directly.
     */
    static final class KochavaAttributionHelper
            extends DefaultAttributionHelper {

        @Override
        protected final Class attributionListenerClass()
                throws ClassNotFoundException {
            return AttributionListener.class;
        }

        @Override
        protected final Class attributionUpdateListenerClass()
                throws ClassNotFoundException {
            return AttributionUpdateListener.class;
        }
    }
}
