package com.dralatec.traceback.events;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BatchSendRunnable extends SafeRunnable {

    final EventGenerator.Listener listener;

    private boolean includeDetails;
    private EventGenerator generator;
    private JSONArray events;
    private static int branchState;
    private static int branchSeed = 1;

    BatchSendRunnable(EventGenerator generator, boolean includeDetails, JSONArray events, EventGenerator.Listener listener) {
        this.generator = generator;
        this.includeDetails = includeDetails;
        this.events = events;
        this.listener = listener;
    }

    @Override
    public final void safeRun() throws Exception {
        int sid = branchSeed + 109;
        branchState = sid % 128;
        int parity = sid % 2;
        JSONObject finalEvent = generator.collectDeviceData(null, includeDetails, false, false);
        try {
            finalEvent.put(decodeString("", 6, (byte) 54).intern(), events);
            int sid1 = branchState + 73;
            branchSeed = sid1 % 128;
            int parity1 = sid1 % 2;
        } catch (JSONException e) {
            LogUtils.LogError(decodeString("", 30, (byte) 5).intern(), decodeString("", 24, (byte) 73).intern(), e);
        }
        ThreadPoster.runOnMainThread(new ListenerCallbackRunnable(this, finalEvent));
    }

    private static char shift = '\u0005';
    private static char[] decodeTable = {};

    /** Decodes an obfuscated string constant, two characters at a time, through {@link #decodeTable}. */
    private static String decodeString(String str, int length, byte seed) {
        char[] data = null;
        if (str != null) {
            data = str.toCharArray();
            int sid = branchState + 13;
            branchSeed = sid % 128;
            int parity = sid % 2;
        }
        char[] chArr = decodeTable;
        char key = shift;
        char[] cArr = new char[length];
        if (length % 2 != 0) {
            length--;
            cArr[length] = (char) (data[length] - seed);
        }
        if (length > 1) {
            for (int i2 = 0; i2 < length; i2 += 2) {
                char b = data[i2];
                int i = i2 + 1;
                char b2 = data[i];
                if (b != b2) {
                    int index = MathUtils.divide(b, key);
                    int s3 = MathUtils.remainder(b, key);
                    int refine = MathUtils.divide(b2, key);
                    int index2 = MathUtils.remainder(b2, key);
                    if (s3 == index2) {
                        int index3 = MathUtils.previousIndex(index, key);
                        int s6 = MathUtils.previousIndex(refine, key);
                        int index4 = MathUtils.multiplyAdd(index3, s3, key);
                        int step = MathUtils.multiplyAdd(s6, index2, key);
                        cArr[i2] = chArr[index4];
                        cArr[i] = chArr[step];
                    } else if (index == refine) {
                        int step = MathUtils.previousIndex(s3, key);
                        int s7 = MathUtils.previousIndex(index2, key);
                        int index5 = MathUtils.multiplyAdd(index, step, key);
                        int step2 = MathUtils.multiplyAdd(refine, s7, key);
                        cArr[i2] = chArr[index5];
                        cArr[i] = chArr[step2];
                    } else {
                        int step3 = MathUtils.multiplyAdd(index, index2, key);
                        int s8 = MathUtils.multiplyAdd(refine, s3, key);
                        cArr[i2] = chArr[step3];
                        cArr[i] = chArr[s8];
                    }
                } else {
                    int sid = branchState + 65;
                    branchSeed = sid % 128;
                    int i3 = sid % 2;
                    cArr[i2] = (char) (b - seed);
                    cArr[i] = (char) (b2 - seed);
                    int i4 = branchSeed + 71;
                    branchState = i4 % 128;
                    int i5 = i4 % 2;
                }
            }
        }
        String result = new String(cArr);
        int sid = branchSeed + 39;
        branchState = sid % 128;
        if ((sid % 2 != 0 ? (char) 11 : '9') == 11) {
            Object obj = null;
            obj.hashCode();
        }
        return result;
    }
}
