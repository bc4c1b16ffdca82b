/*
 * Builds the JSON for one named event and hands it to a listener. safeRun may bump the generator's
 * sequence counter and takes the generator's next id. It passes the caller's data through
 * JsonHelper.sanitize and stamps the name, id and screen fields. EventGenerator.collectDeviceData
 * then adds device data, and ListenerNotifyRunnable delivers the result on the main thread. Both
 * counters live on the generator, so every task built from one generator draws from the same
 * values.
 */
package com.dralatec.traceback.events;

import android.text.TextUtils;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

final class SendEventRunnable extends SafeRunnable {
    private String eventName;
    private EventGenerator outer;
    private JSONObject previous;
    private boolean includeDetails;
    final EventGenerator.Listener listener;

    private JSONObject data;
    private static int branchState;
    private static int branchSeed = 1;

    SendEventRunnable(EventGenerator outer, String eventName, JSONObject data, JSONObject previous, boolean includeDetails, EventGenerator.Listener listener) {
        this.outer = outer;
        this.eventName = eventName;
        this.data = data;
        this.previous = previous;
        this.includeDetails = includeDetails;
        this.listener = listener;
    }

    @Override
    public final void safeRun() throws Exception {
        // The generator's sequence counter advances only for the event name that matches this
        // decoded constant, and this happens before the id below is taken.
        if (eventName.equals(decodeString(127, null, null, "").intern())) {
            int uid = branchSeed + 123;
            branchState = uid % 128;
            int parity = uid % 2;
            outer.sequence++;
        }

        // Post-increment: with nextId at 5, this event gets id 5 and the next event gets 6.
        int id = outer.nextId++;
        JSONObject result = JsonHelper.sanitize(data);
        result.put(decodeString(127, null, null, "").intern(), eventName);
        result.put(decodeString(127, null, null, "").intern(), id);

        String prevScreen = decodeString(127, null, null, "").intern();
        // With a previous-event object, its screen name and screen UUID carry over. The UUID falls
        // back to null when the previous object lacks it.
        if ((previous != null ? 45 : 5) != 5) {
            prevScreen = previous.optString(EventForm.PREV_SCREEN);
            result.put(EventForm.PREV_SCREEN_UUID, previous.optString(EventForm.PREV_SCREEN_UUID, null));
        }

        // A null or empty screen name is replaced by one of two decoded fallback constants. This
        // happens when there is no previous event or its screen entry is blank.
        if (TextUtils.isEmpty(prevScreen)) {
            int f = branchState + 103;
            branchSeed = f % 128;
            prevScreen = (f % 2 == 0 ? 9 : '\n') != 9 ? decodeString(127, null, null, "").intern() : decodeString(89, null, null, "").intern();
        }
        result.put(EventForm.SCREEN, prevScreen);

        // Data that already holds an initial screen keeps it; otherwise the current screen becomes
        // the initial one.
        if (!result.has(EventForm.INITIAL_SCREEN)) {
            int j = branchState + 19;
            branchSeed = j % 128;
            result.put(EventForm.INITIAL_SCREEN, prevScreen);
            if (j % 2 == 0) {
                int i3 = 60 / 0;
            }
        }

        // Battery usage is requested only for the event name matching this decoded constant. The
        // third argument is always true here, while the batch path passes false.
        boolean includeBatteryUsage = eventName.equals(decodeString(127, null, null, "").intern());
        JSONObject finalEvent = outer.collectDeviceData(result, includeDetails, true, includeBatteryUsage);

        // The listener is not called from this task; delivery is posted to the main thread.
        ThreadPoster.runOnMainThread(new ListenerNotifyRunnable(this, finalEvent));
    }

    /**
     * These flags pick the input decodeString reads: the encoded string's bytes when byteInput is
     * set, otherwise the int codes when charInput is clear, otherwise the chars.
     */
    private static boolean charInput = true;
    private static boolean byteInput = true;

    /**
     * This value is subtracted from each looked-up table entry to give the output character.
     */
    private static int offset = 75;
    private static char[] decodeTable = {};

    /** Decodes an obfuscated string constant, read back to front, through {@link #decodeTable}. */
    private static String decodeString(int base, int[] codes, String chars, String encoded) throws UnsupportedEncodingException {
        int seed = branchSeed + 87;
        branchState = seed % 128;
        byte[] bytes = null;
        if (seed % 2 != 0) {
            Object obj = null;
            obj.hashCode();
            if (encoded != null) {
                bytes = encoded.getBytes("");
            }
        } else if (encoded != null) {
            bytes = encoded.getBytes("");
        }
        char[] data = null;
        if (chars != null) {
            data = chars.toCharArray();
        }
        char[] table = decodeTable;
        int shift = offset;
        int index = 0;
        // Every branch reads its input from last to first, so output position 0 comes from the
        // final input element. The byte branch adds base to the table index, while the other two
        // subtract it.
        if (byteInput) {
            int length = bytes.length;
            char[] decoded = new char[length];
            for (; index < length; index++) {
                decoded[index] = (char) (table[bytes[length - 1 - index] + base] - shift);
            }
            return new String(decoded);
        }
        if (!charInput) {
            int length = codes.length;
            char[] decoded = new char[length];
            for (; index < length; index++) {
                decoded[index] = (char) (table[codes[length - 1 - index] - base] - shift);
            }
            return new String(decoded);
        }
        int seed2 = branchSeed + 23;
        branchState = seed2 % 128;
        int parity = seed2 % 2;
        int length = data.length;
        char[] decoded = new char[length];
        for (; index < length; index++) {
            decoded[index] = (char) (table[data[length - 1 - index] - base] - shift);
        }
        return new String(decoded);
    }
}
