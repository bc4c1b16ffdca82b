/*
 * Evaluates one script in the bridge's WebView on behalf of a single callback. On the main thread
 * it registers the callback in the bridge's callbacks map under a random UUID. It then loads a
 * decoded prefix followed by the script as wrapped by JsBridge.escapeScript, and the page answers
 * later through JsResultReceiver with that id. When no WebView exists, the registration is undone
 * and the callback gets onError at once.
 */
package com.dralatec.traceback.events;

import android.text.TextUtils;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.util.UUID;

final class JsEvalTask extends SafeRunnable {
    private static int cursorNext = 1;
    private static int cursor;
    private static char[] keyChars = {};
    private JsBridge bridge;
    private String script;
    private JsCallback callback;

    JsEvalTask(final JsBridge bridge, final String script, final JsCallback callback) {
        this.bridge = bridge;
        this.script = script;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        int step = cursor + 11;
        cursorNext = step % 128;
        // A null or empty script does nothing, and the callback is never called.
        if (!TextUtils.isEmpty(this.script)) {
            // A fresh random id per run keeps concurrent calls apart in the shared map. It is
            // stored before the script is loaded, so the reply can find it.
            final String callbackId = UUID.randomUUID().toString();
            JsBridge.getCallbacks(this.bridge).put(callbackId, this.callback);
            if (JsBridge.getWebView(this.bridge) != null) {
                JsBridge.getWebView(this.bridge).loadUrl(new StringBuilder().append(decodeString(new int[]{}, "", true).intern()).append(JsBridge.escapeScript(callbackId, this.script)).toString());
                int next = cursorNext + 55;
                cursor = next % 128;
                if (next % 2 != 0) {
                    // Deliberately throws on this counter parity
                    ((JsEvalTask) null).superHashCode();
                }
                return;
            }
            // No WebView exists because creation is pending, failed, or was destroyed, so the
            // entry is removed again. The error text is a decoded prefix plus errorMessage, which
            // reads null when creation never threw, since StringBuilder appends a null String as
            // null.
            JsBridge.getCallbacks(this.bridge).remove(callbackId);
            this.callback.onError(new StringBuilder().append(decodeString(new int[]{}, "", false).intern()).append(JsBridge.getErrorMessage(this.bridge)).toString());
            int next = cursorNext + 7;
            cursor = next % 128;
        }
        int after = cursor + 93;
        cursorNext = after % 128;
        if (after % 2 == 0) {
            // Deliberately throws on this counter parity
            ((JsEvalTask) null).superHashCode();
        }
    }

    /**
     * Uses the same stages as the console client's decoder: slice, optional mask rebuild, left
     * rotation, optional reversal and shift. Here the shift can skip index 0, depending on counter
     * parity. Any throwable is rethrown unchecked.
     */
    private static String decodeString(final int[] array, final String s, final boolean b) {
        try {
            byte[] bits = null;
            int step = cursorNext + 5;
            cursor = step % 128;
            int start = 0;
            if (step % 2 != 0) {
                // Deliberately throws on this counter parity
                ((JsEvalTask) null).superHashCode();
            }
            if (s != null) {
                bits = s.getBytes("ISO-8859-1");
            }
            final int offset = array[0];
            final int length = array[1];
            final int shift = array[2];
            final int rotation = array[3];
            final char[] source = new char[length];
            System.arraycopy(keyChars, offset, source, 0, length);
            char[] decoded;
            if (bits != null) {
                decoded = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    int bitStep = cursorNext + 59;
                    cursor = bitStep % 128;
                    if (bitStep % 2 != 0 ? bits[i] == 0 : bits[i] == 1) {
                        decoded[i] = (char) ((source[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((source[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
            } else {
                decoded = source;
            }
            if (rotation > 0) {
                final char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                int split = length - rotation;
                System.arraycopy(copy, 0, decoded, split, rotation);
                System.arraycopy(copy, rotation, decoded, 0, split);
            }
            char[] result;
            if (b) {
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = decoded[length - i - 1];
                }
            } else {
                result = decoded;
            }
            if (shift > 0) {
                int shiftStep = cursor + 67;
                cursorNext = shiftStep % 128;
                if (shiftStep % 2 == 0) {
                    start = 1;
                }
                for (int i = start; i < length; i++) {
                    result[i] -= array[2];
                }
            }
            return new String(result);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // The cast to the type parameter is erased at runtime, so the original throwable
        // propagates unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) t;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
