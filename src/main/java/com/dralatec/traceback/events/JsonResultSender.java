package com.dralatec.traceback.events;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is made of static methods, responsible for logging events with
 * results in JSON format.
 */
public final class JsonResultSender {

    public static void sendStringResult(String result, EventTracker eventReporter) {

        JSONObject payload = new JSONObject();
        try {
            payload.put(
                    decodeText(new int[]{}, 4).intern(),
                    result);
            eventReporter.logEvent(
                    decodeText(new int[]{}, 7).intern(),
                    payload
            );
        } catch (JSONException e) {
            LogUtils.LogError(
                    decodeText(new int[]{}, 27).intern(),
                    decodeText(new int[]{}, 29).intern(),
                    e
            );
        }
    }

    private static int[] keyTable = {};

    /**
     * Text decoding method. Every pair of ints holds four chars, which are decrypted
     * in place with a copy of <i>keyTable</i>.
     *
     * @param data   - encrypted chars, two per int
     * @param length - length of decoded string.
     */
    private static String decodeText(int[] data, int length) {

        int heapLength = 4;
        int dataLength = data.length << 1;

        char[] heap = new char[heapLength];
        char[] result = new char[dataLength];

        int[] key = keyTable.clone();

        int i = 0;
        while (i < data.length) {
            heap[0] = (char) (data[i] >> 16);
            heap[1] = (char) data[i];
            heap[2] = (char) (data[i + 1] >> 16);
            heap[3] = (char) data[i + 1];
            BlowfishCipher.cryptBlock(heap, key, false);
            result[i * 2] = heap[0];
            result[i * 2 + 1] = heap[1];
            result[i * 2 + 2] = heap[2];
            result[i * 2 + 3] = heap[3];
            i += 2;
        }
        return new String(result, 0, length);
    }

}
