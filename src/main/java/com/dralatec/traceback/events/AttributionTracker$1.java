package com.dralatec.traceback.events;

import com.dralatec.traceback.SafeRunnable;

import java.util.Map;

final class AttributionTracker$1 extends SafeRunnable {
    private static int seed = 1;
    private static char keyChar;
    private static int keyIndex;
    private static int keyA = -1257438443;
    private static long keyB;
    
    private AttributionTracker owner;
    private AttributionSink listener;
    private Map params;
    
    AttributionTracker$1(AttributionTracker tracker, AttributionSink sink, Map map) {
        super();
        owner = tracker;
        listener = sink;
        params = map;
    }

    @Override
    public final void safeRun()
            throws Exception {
        int i = keyIndex + 11;
        seed = i % 128;
        int i2 = i % 2;
        boolean bool = i2 == 0;
        AttributionSink sink;
        String styPb;
        if ((bool)) {
            sink = listener;
            styPb = decodeString2('\u0aec', 1, "", "\0\0\0\0", "");
        } else {
            sink = listener;
            styPb = decodeString2('\u0aec', 0, "", "\0\0\0\0", "");
        }
        sink.send(styPb.intern(), this.params, null);
        AttributionTracker.markSessionStarted(this.owner);
    }

    private static String decodeString2(char key, int shift, String keyText, String stateText, String data) {
        char[] a = null;
        if (data != null) {
            a = data.toCharArray();
            int i1 = seed + 69;
            keyIndex = i1 % 128;
        }
        char[] k2 = null;
        if (stateText != null) {
            int i1 = seed + 97;
            keyIndex = i1 % 128;
            k2 = stateText.toCharArray();
            if (i1 % 2 != 0) {
                int i2 = 67 / 0;
            }
        }
        char[] k1 = (keyText != null) ? keyText.toCharArray() : null;
        char[] k1c = k1.clone();
        char[] k2c = k2.clone();
        k1c[0] = (char) (k1c[0] ^ key);
        k2c[2] = (char) (k2c[2] + shift);

        int len = a.length;
        char[] out = new char[len];
        int i1 = keyIndex + 95;
        seed = i1 % 128;
        int i = 0;
        while (i < len) {
            int i4 = keyIndex + 81;
            seed = i4 % 128;
            if (i4 % 2 == 0) {
                CharMixer.mix(k1c, k2c, i);
                out[i] = (char) (((a[i] & k1c[i * 5 * 4]) - keyB) / keyA / keyChar);
                i += 5;
                continue;
            }
            CharMixer.mix(k1c, k2c, i);
            out[i] = (char) (a[i] ^ k1c[(i + 3) % 4] ^ keyB ^ keyA ^ keyChar);
            i++;
        }
        return new String(out);
    }
}
