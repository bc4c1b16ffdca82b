package com.dralatec.traceback.events;

import net.singular.sdk.AttributionDataHandler;

import org.json.JSONObject;

final class AttributionTracker$2 implements AttributionDataHandler {
    private static int seed = 1;
    private static int counter = 0;

    private static int offset = 34;

    private AttributionTracker owner;
    private AttributionSink listener;

    AttributionTracker$2(AttributionTracker tracker, AttributionSink sink) {
        owner = tracker;
        listener = sink;
    }

    @Override
    public final void handle(JSONObject data) {
        int i = counter + 7;
        seed = i % 128;
        int i2 = i % 2;

        try {
            AttributionTracker.dispatch(owner, JsonHelper.toStringMap(data), listener);
        } catch (Throwable e) {
            ErrorLogger.logError(decodeString3(24, 12, 128, false, "").intern(), decodeString3(31, 28, 132, false, "").intern(), e, false);
            return;
        }
        int i3 = counter + 61;
        seed = i3 % 128;
        if (i3 % 2 != 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    private static String decodeString3(int key, int shift, int overlay, boolean deep, String suspect) {
        int i;

        char[] k1 = (suspect != null) ? suspect.toCharArray() : null;
        char[] out = new char[key];
        i = 0;
        while (i < key) {
            int i2 = counter + 125;
            seed = i2 % 128;
            boolean bool = (i2 % 2) == 0;
            if (bool) {
                out[i] = (char) (overlay - k1[i]);
                out[i] = (char) (out[i] >>> offset);
                i += 99;
            } else {
                out[i] = (char) (k1[i] + overlay);
                out[i] = (char) (out[i] - offset);
                i++;
            }
        }
        if (shift > 0) {
            char[] tir = new char[key];
            System.arraycopy(out, 0, tir, 0, key);
            System.arraycopy(tir, 0, out, key - shift, shift);
            System.arraycopy(tir, shift, out, 0, key - shift);
            int i2 = seed + 39;
            counter = i2 % 128;
            int i3 = i2 % 2;
        }
        if ((deep ? 90 : 48) != 48) {
            char[] de = new char[key];
            for (i = 0; i < key; i++) {
                de[i] = out[key - i - 1];
            }
            out = de;
        }
        return new String(out);
    }
}
