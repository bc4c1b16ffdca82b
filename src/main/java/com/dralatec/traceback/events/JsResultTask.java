/*
 * Resolves one pending JavaScript call on the main thread. It removes the callback registered
 * under the id, so a repeated or unknown id is ignored. Text starting with a decoded marker goes
 * to onError without that marker; anything else, null included, goes to onResult.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

final class JsResultTask extends SafeRunnable {
    private static int cursorNext = 1;
    private static long keyMask = 7536399237964540997L;
    private static int cursor;
    private JsResultReceiver jsReceiver;
    private String callbackId;
    private String result;

    JsResultTask(final JsResultReceiver jsReceiver, final String callbackId, final String result) {
        this.jsReceiver = jsReceiver;
        this.callbackId = callbackId;
        this.result = result;
    }

    @Override
    public final void safeRun() {
        int step = cursorNext + 31;
        cursor = step % 128;
        final JsCallback jsCallback = JsBridge.getCallbacks(this.jsReceiver.bridge).remove(this.callbackId);
        if (jsCallback != null) {
            if (this.result != null) {
                int next = cursorNext + 73;
                cursor = next % 128;
                if (this.result.startsWith(decodeMarker("").intern())) {
                    jsCallback.onError(this.result.substring(decodeMarker("").intern().length()));
                    return;
                }
            }
            jsCallback.onResult(this.result);
        }
    }

    /**
     * Passes s and keyMask to CharArrayTransform.transform. From index 4 onward, each char is
     * combined with one of the first four chars and with keyMask. Only the chars after those first
     * four are returned.
     */
    private static String decodeMarker(final String s) {
        char[] chars = null;
        if (s != null) {
            int step = cursor + 13;
            cursorNext = step % 128;
            chars = s.toCharArray();
        }
        final char[] decoded = CharArrayTransform.transform(keyMask, chars);
        int i = 4;
        while (i < decoded.length) {
            int step = cursor + 77;
            cursorNext = step % 128;
            if (step % 2 != 0) {
                decoded[i] = (char) (int) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * keyMask);
                i++;
                continue;
            }
            int remainder = i % 3;
            decoded[i] = (char) (int) ((decoded[i] ^ decoded[i >> 3]) % (remainder / keyMask));
        }
        final String marker = new String(decoded, 4, decoded.length - 4);
        int step = cursor + 9;
        cursorNext = step % 128;
        return marker;
    }
}
