/*
 * Runs JavaScript in an off-screen WebView and hands each result back to a Java JsCallback. The
 * constructor queues WebView creation on the main looper. invokeJs turns a function name and its
 * arguments into a call string with ArgFormatter and queues a JsEvalTask, which registers the
 * callback under a fresh id and loads the wrapped script. The page answers through the
 * JsResultReceiver registered on the WebView, and a JsResultTask then removes the matching
 * callback from the shared callbacks map. Work on the WebView and the map goes through
 * runOnMainThread, and destroy tears the WebView down on that same thread.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class JsBridge {
    /**
     * Static counters are shared by every bridge instance. Each method advances them modulo 128,
     * and some methods branch on their parity, so their values depend on the order of earlier
     * calls.
     */
    static int cursor;
    static int cursorNext = 1;
    /**
     * keyChars and keyMask are the key material that decodeString reads; keyMask is mixed into the
     * decoded characters.
     */
    private static char[] keyChars = {};
    private static long keyMask = -7488227039940402032L;
    /**
     * Assigned only when the WebView constructor throws, as the exception class name, a decoded
     * separator and the localized message. JsEvalTask appends it to the error it reports when
     * there is no WebView.
     */
    String errorMessage;
    /**
     * Written by the constructor's posted task and cleared by destroy, both on the main thread. It
     * stays null until that task has run, and also when creation failed.
     */
    WebView webView;
    /**
     * Pending callbacks, keyed by the per-call UUID. JsEvalTask adds entries and removes them on
     * failure, and JsResultTask claims them. Both touch the map only inside runnables run through
     * runOnMainThread.
     */
    HashMap<String, JsCallback> callbacks;
    /**
     * Handler on the main looper. It is assigned inside synchronized(this) and read through the
     * synchronized getHandler, so other threads see the assigned value.
     */
    private Handler mainHandler;

    /**
     * JsEvalTask uses this to register callbacks, and JsResultTask uses it to claim them.
     */
    static HashMap<String, JsCallback> getCallbacks(JsBridge bridge) {
        int step = cursor + 71;
        cursorNext = step % 128;
        HashMap<String, JsCallback> map = bridge.callbacks;
        if (step % 2 == 0) {
            // Deliberately throws on this counter parity
            int length = ((Object[]) null).length;
        }
        return map;
    }

    /**
     * Returns null before the posted creation runs, after a failed creation, or after destroy.
     */
    static WebView getWebView(JsBridge bridge) {
        int step = cursor + 61;
        cursorNext = step % 128;
        WebView view = bridge.webView;
        int next = cursorNext + 57;
        cursor = next % 128;
        return view;
    }

    static WebView setWebView(JsBridge bridge, WebView view) {
        int step = cursor + 119;
        cursorNext = step % 128;
        bridge.webView = view;
        if (step % 2 == 0) {
            // Deliberately throws on this counter parity
            int quotient = 20 / 0;
        }
        return view;
    }

    static String getErrorMessage(JsBridge bridge) {
        int step = cursor + 11;
        cursorNext = step % 128;
        String message = bridge.errorMessage;
        int next = cursorNext + 55;
        cursor = next % 128;
        if (next % 2 != 0) {
            // Deliberately throws on this counter parity
            int length = ((Object[]) null).length;
        }
        return message;
    }

    /**
     * The constructor's main-thread task creates the view through this call. It may return null.
     */
    static WebView newWebView(JsBridge bridge, Context context) {
        int step = cursor + 37;
        cursorNext = step % 128;
        WebView view = bridge.createWebView(context);
        if (step % 2 == 0) {
            // Deliberately throws on this counter parity
            int quotient = 14 / 0;
        }
        return view;
    }

    /**
     * The WebView is built asynchronously, because the constructor only queues its creation. An
     * invokeJs issued right afterwards from another thread is posted behind that creation. One
     * issued on the main thread runs inline before it and finds no WebView.
     */
    public JsBridge(final Context context) {
        // The map exists before anything is posted, so no queued task sees it null.
        this.callbacks = new HashMap<>();
        synchronized (this) {
            this.mainHandler = new Handler(Looper.getMainLooper());
            final JsBridge bridge = this;
            this.mainHandler.post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    setWebView(bridge, newWebView(bridge, context));
                }
            });
        }
    }

    /**
     * Runs on the main thread through the posted task, which WebView construction requires. When
     * construction throws, it records errorMessage and returns null, and JsEvalTask later reports
     * that text through onError.
     */
    private WebView createWebView(Context context) {
        WebView webView;
        try {
            webView = new WebView(context);
        } catch (Exception e) {
            this.errorMessage = e.getClass().getName() + decodeString(0, '\ufeb3', 2).intern() + e.getLocalizedMessage();
            return null;
        }
        int step = cursorNext + 33;
        cursor = step % 128;
        // Nothing is drawn: the view only executes script and is not added to any layout here.
        webView.setWillNotDraw(true);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName(decodeString(2, '\0', 5).intern());
        // Console output from the page goes to LogUtils.LogDebug, then to the default
        // WebChromeClient handling. The overload's return value is whatever super reports.
        webView.setWebChromeClient(new WebChromeClient() {
            // The anonymous client keeps its own counters and key characters, separate from the
            // bridge's.
            private static int cursorNext = 1;
            private static int cursor;
            private static char[] keyChars = {};

            @Override
            public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                logMessage(new StringBuilder().append(consoleMessage.messageLevel()).append(decodeString(new int[]{}, "", false).intern()).toString(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
                final boolean handled = super.onConsoleMessage(consoleMessage);
                int step = cursor + 11;
                cursorNext = step % 128;
                if (step % 2 == 0) {
                    // Deliberately throws on this counter parity
                    int length = ((Object[]) null).length;
                }
                return handled;
            }

            @Override
            public final void onConsoleMessage(String message, int lineNumber, String sourceId) {
                int step = cursor + 55;
                cursorNext = step % 128;
                logMessage("", sourceId, lineNumber, message);
                super.onConsoleMessage(message, lineNumber, sourceId);
                if (step % 2 == 0) {
                    // Deliberately throws on this counter parity
                    int quotient = 21 / 0;
                }
            }

            // Builds one debug line under a decoded tag: level, message, a separator, the line
            // number, another separator, then the source id.
            private static void logMessage(String level, String sourceId, int lineNumber, String message) {
                LogUtils.LogDebug(decodeString(new int[]{}, "", true).intern(), new StringBuilder().append(level).append(message).append(decodeString(new int[]{}, null, true).intern()).append(lineNumber).append(decodeString(new int[]{}, "", false).intern()).append(sourceId).toString());
                int step = cursor + 61;
                cursorNext = step % 128;
                if (step % 2 == 0) {
                    // Deliberately throws on this counter parity
                    int quotient = 58 / 0;
                }
            }

            // Decodes a slice of keyChars, where params gives offset, length, shift and rotation.
            // When a mask is given, each char is first rebuilt as twice the stored char minus the
            // previous output, plus one when the mask bit selects it. The result is then rotated
            // left, reversed if requested, and finally has the shift subtracted from each char.
            private static String decodeString(final int[] params, String mask, final boolean reverse) {
                byte[] bits = null;
                int step = cursorNext + 71;
                cursor = step % 128;
                // A null mask skips the bit-based rebuild and uses the copied slice as it is.
                if (mask != null) {
                    int next = cursorNext + 27;
                    cursor = next % 128;
                    try {
                        bits = mask.getBytes("ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
                final int offset = params[0];
                final int length = params[1];
                final int shift = params[2];
                final int rotation = params[3];
                final char[] source = new char[length];
                System.arraycopy(keyChars, offset, source, 0, length);
                char[] decoded;
                if (bits != null) {
                    decoded = new char[length];
                    char previous = '\0';
                    for (int i = 0; i < length; i++) {
                        int bitStep = cursor + 9;
                        cursorNext = bitStep % 128;
                        if (bitStep % 2 == 0 ? bits[i] != 0 : bits[i] != 1) {
                            decoded[i] = (char) ((source[i] << 1) - previous);
                        } else {
                            decoded[i] = (char) ((source[i] << 1) + 1 - previous);
                        }
                        previous = decoded[i];
                    }
                } else {
                    decoded = source;
                }
                // Left rotation: with length 5 and rotation 2, [a,b,c,d,e] becomes [c,d,e,a,b].
                // The first two chars move to index 3 and the last three move to index 0.
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(decoded, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, decoded, split, rotation);
                    System.arraycopy(copy, rotation, decoded, 0, split);
                    int rotationStep = cursor + 87;
                    cursorNext = rotationStep % 128;
                }
                char[] result;
                if (reverse) {
                    int reverseStep = cursor + 19;
                    cursorNext = reverseStep % 128;
                    result = new char[length];
                    for (int i = 0; i < length; i++) {
                        int loopStep = cursorNext + 83;
                        cursor = loopStep % 128;
                        result[i] = decoded[length - i - 1];
                        int afterStep = cursorNext + 17;
                        cursor = afterStep % 128;
                    }
                } else {
                    result = decoded;
                }
                if (shift > 0) {
                    for (int i = 0; i < length; i++) {
                        int shiftStep = cursorNext + 41;
                        cursor = shiftStep % 128;
                        result[i] -= params[2];
                    }
                }
                return new String(result);
            }
        });
        // Exposes a JsResultReceiver to page script under a decoded name. escapeScript passes the
        // same decodeString call, with identical arguments, into its wrapper, so the generated
        // code names this interface.
        webView.addJavascriptInterface(new JsResultReceiver(this), decodeString(7, '\u03eb', 13).intern());
        // Loads a decoded initial URL. Later script evaluations are issued as further loadUrl
        // calls on this same view.
        webView.loadUrl(decodeString(20, '\0', 11).intern());
        return webView;
    }

    /**
     * Runs the runnable inline when the caller is already on the main thread, and otherwise posts
     * it to the main looper, so the runnable always executes on the main thread. With a null
     * handler, nothing runs.
     */
    final void runOnMainThread(final Runnable runnable) {
        Handler handler = this.getHandler();
        if (handler != null) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                int step = cursor + 11;
                cursorNext = step % 128;
                runnable.run();
                if (step % 2 == 0) {
                    // Deliberately throws on this counter parity
                    ((JsBridge) null).superHashCode();
                }
                return;
            }
            handler.post(runnable);
        }
        int step = cursor + 67;
        cursorNext = step % 128;
    }

    /**
     * The callback later receives onResult or onError on the main thread. If no WebView exists
     * when the task runs, onError is called at once.
     */
    final void invokeJs(final JsCallback callback, final String function, final Object... args) {
        final String script = ArgFormatter.format(function, args);
        runOnMainThread(new JsEvalTask(this, script, callback));
        int step = cursorNext + 29;
        cursor = step % 128;
        if (step % 2 != 0) {
            // Deliberately throws on this counter parity
            ((JsBridge) null).superHashCode();
        }
    }

    private synchronized Handler getHandler() {
        int step = cursor + 61;
        cursorNext = step % 128;
        final Handler mainHandler = this.mainHandler;
        int next = cursor + 53;
        cursorNext = next % 128;
        if (next % 2 == 0) {
            // Deliberately throws on this counter parity
            int length = ((Object[]) null).length;
        }
        return mainHandler;
    }

    /**
     * Does nothing when no WebView exists. Otherwise it removes the JavaScript interface, loads a
     * decoded URL and stops loading. It then clears history, child views and drawing cache,
     * destroys the view and nulls the field.
     */
    public final void destroy() {
        final JsBridge bridge = this;
        runOnMainThread(new SafeRunnable() {
            private static int cursor;
            private static int cursorNext = 1;
            private static int[] keyInts = {};

            @Override
            public final void safeRun() {
                int step = cursor + 7;
                cursorNext = step % 128;
                if (getWebView(bridge) != null) {
                    // Every step re-reads the field through getWebView. All of them run in one
                    // main-thread task, and the field is written only from main-thread tasks, so
                    // it cannot change in between.
                    getWebView(bridge).removeJavascriptInterface(decodeString(new int[]{}, 13).intern());
                    getWebView(bridge).loadUrl(decodeString(new int[]{}, 11).intern());
                    getWebView(bridge).stopLoading();
                    // freeMemory is called only below KitKat.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        getWebView(bridge).freeMemory();
                        int next = cursor + 29;
                        cursorNext = next % 128;
                    }
                    getWebView(bridge).clearHistory();
                    getWebView(bridge).removeAllViews();
                    getWebView(bridge).destroyDrawingCache();
                    getWebView(bridge).destroy();
                    setWebView(bridge, null);
                }
            }

            // Splits each pair of ints into four 16-bit chars, taking the high and low halves of
            // each. It runs them through BlowfishCipher.cryptBlock with a clone of keyInts, so the
            // static array itself is never passed, writes the four chars out, and returns the
            // first length chars.
            private static String decodeString(final int[] blocks, final int length) {
                int step = cursorNext + 9;
                cursor = step % 128;
                char[] block;
                char[] output;
                int[] key;
                int index;
                if (step % 2 != 0) {
                    block = new char[3];
                    output = new char[blocks.length << 0];
                    key = keyInts.clone();
                    index = 1;
                } else {
                    block = new char[4];
                    output = new char[blocks.length << 1];
                    key = keyInts.clone();
                    index = 0;
                }
                while (index < blocks.length) {
                    int loopStep = cursor + 119;
                    cursorNext = loopStep % 128;
                    block[0] = (char) (blocks[index] >> 16);
                    block[1] = (char) blocks[index];
                    int nextIndex = index + 1;
                    block[2] = (char) (blocks[nextIndex] >> 16);
                    block[3] = (char) blocks[nextIndex];
                    BlowfishCipher.cryptBlock(block, key, false);
                    int position = index << 1;
                    output[position] = block[0];
                    output[position + 1] = block[1];
                    output[position + 2] = block[2];
                    output[position + 3] = block[3];
                    index += 2;
                    int afterStep = cursor + 19;
                    cursorNext = afterStep % 128;
                }
                return new String(output, 0, length);
            }
        });
        int step = cursorNext + 97;
        cursor = step % 128;
        if (step % 2 != 0) {
            // Deliberately throws on this counter parity
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Replaces four character sequences in the script with decoded substitutes. It then fills a
     * decoded template with the interface name, callbackId, the escaped script and a decoded
     * fragment, followed by the name, id and fragment again.
     */
    static String escapeScript(final String callbackId, final String script) {
        int step = cursor + 99;
        cursorNext = step % 128;
        final String escapedScript = script.replace(decodeString(31, '\u5d5b', 1).intern(), decodeString(32, '\0', 2).intern()).replace(decodeString(34, '\0', 1).intern(), decodeString(35, '\0', 2).intern()).replace(decodeString(37, '\0', 2).intern(), decodeString(39, '\u4401', 3).intern()).replace(decodeString(42, '\u5048', 1).intern(), decodeString(43, '\u2596', 3).intern());
        final String wrapped = String.format(decodeString(46, '\0', 126).intern(), decodeString(7, '\u03eb', 13).intern(), callbackId, escapedScript, decodeString(172, '\0', 22).intern(), decodeString(7, '\u03eb', 13).intern(), callbackId, decodeString(172, '\0', 22).intern());
        int next = cursor + 125;
        cursorNext = next % 128;
        return wrapped;
    }

    /**
     * Builds n2 chars from keyChars starting at offset n. In the branch taken on an even counter,
     * each char is the key char XOR the index times keyMask XOR c.
     */
    static String decodeString(final int n, final char c, final int n2) {
        int step = cursor + 83;
        cursorNext = step % 128;
        int n3 = 0;
        final char[] array = new char[n2];
        int next = cursor + 49;
        cursorNext = next % 128;
        while (n3 < n2) {
            int loopStep = cursorNext + 73;
            cursor = loopStep % 128;
            if (loopStep % 2 != 0) {
                array[n3] = (char) (int) (keyChars[n << n3] / (n3 & keyMask) | c);
                n3 += 50;
                continue;
            }
            array[n3] = (char) (int) (keyChars[n + n3] ^ n3 * keyMask ^ c);
            n3++;
        }
        return new String(array);
    }

    /**
     * Turns a function name and its arguments into a single call string, using key data kept apart
     * from the outer class.
     */
    static final class ArgFormatter {
        private static int cursor;
        private static int cursorNext = 1;
        private static char[] keyChars = {};
        private static long keyMask = 1761504752586630039L;

        /**
         * Joins each argument's literal with a decoded separator and writes null for a null
         * argument. The function name and the joined list then go into a decoded template. With no
         * arguments the list is empty. Arguments (5, null) give 5, the separator, then null.
         */
        public static String format(final String function, final Object... args) {
            final StringBuilder sb = new StringBuilder();
            int length = args.length;
            for (int i = 0; i < length; i++) {
                int step = cursorNext + 21;
                cursor = step % 128;
                final Object arg = args[i];
                if (sb.length() > 0) {
                    sb.append(decodeString(0, '\ubd50', 2).intern());
                    int next = cursorNext + 11;
                    cursor = next % 128;
                }
                if (arg != null) {
                    sb.append(toJsLiteral(arg));
                } else {
                    sb.append("null");
                }
            }
            final String format = String.format(decodeString(2, '\0', 6).intern(), function, sb);
            int step = cursor + 49;
            cursorNext = step % 128;
            return format;
        }

        /**
         * A String gets four replacements and is wrapped by a decoded template. Any other value is
         * written as its toString only when Double.parseDouble accepts that text. So Integer 5
         * becomes 5, while Boolean true fails to parse and contributes an empty literal.
         */
        private static String toJsLiteral(final Object value) {
            int step = cursorNext + 53;
            cursor = step % 128;
            String literal = "";
            if (value instanceof String) {
                int next = cursor + 105;
                cursorNext = next % 128;
                final String escaped = ((String) value).replace(decodeString(8, '\u98f5', 1).intern(), decodeString(9, '\u95aa', 2).intern())
                        .replace(decodeString(11, '\ud5a5', 1).intern(), decodeString(12, '\ud9da', 2).intern())
                        .replace(decodeString(14, '\0', 1).intern(), decodeString(15, '\0', 2).intern())
                        .replace(decodeString(17, '\0', 1).intern(), decodeString(18, '\u0161', 2).intern());
                literal = String.format(decodeString(20, '\0', 4).intern(), escaped);
            } else {
                try {
                    Double.parseDouble(value.toString());
                    literal = value.toString();
                } catch (NumberFormatException ex) {
                    // not a number: left out as an empty literal
                }
            }
            int after = cursor + 5;
            cursorNext = after % 128;
            return literal;
        }

        private static String decodeString(final int n, final char c, final int n2) {
            int step = cursor + 117;
            cursorNext = step % 128;
            final char[] array = new char[n2];
            int n3 = 0;
            while (n3 < n2) {
                array[n3] = (char) (int) (keyChars[n + n3] ^ n3 * keyMask ^ c);
                n3++;
                int next = cursorNext + 37;
                cursor = next % 128;
            }
            return new String(array);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
