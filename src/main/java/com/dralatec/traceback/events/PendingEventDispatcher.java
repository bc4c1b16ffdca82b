/*
 * Receives the entries EventCache loads when the tracker's throttled reload runs and passes each
 * stored JSONObject back to AdEventTracker.sendEvent under one fixed event name. Because it reuses
 * the tracker's send path, each re-sent entry gets the same id and flag cleanup and is posted to
 * the tracker's handler.
 */
package com.dralatec.traceback.events;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Re-sends the stored ad entries once they are loaded.
 */
final class PendingEventDispatcher implements EventCache.LoadCallback {

    /**
     * Character table read only by decode.
     */
    private static char[] encodedChars = {};

    private AdEventTracker tracker;

    PendingEventDispatcher(AdEventTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Sends every value in the snapshot and ignores the keys; an empty snapshot sends nothing.
     */
    @Override
    public void onLoaded(Map<String, JSONObject> snapshot) {
        Iterator<JSONObject> entries = snapshot.values().iterator();

        while (entries.hasNext()) {
            JSONObject item = entries.next();
            tracker.sendEvent(decode(new int[]{}, "", false).intern(), item);
        }
    }

    // Decodes the event name used for the stored entries.
    private static String decode(int[] spec, String mask, boolean reverse) {
        // Same steps as AdEventTracker.decodeDelayedName: a slice of spec[1] chars from spec[0],
        // optional mask, left rotation by spec[3], optional reverse, then minus spec[2].
        byte[] maskBytes = mask != null ? mask.getBytes(StandardCharsets.ISO_8859_1) : null;
        int offset = spec[0];
        int length = spec[1];
        int shift = spec[2];
        int rotation = spec[3];
        char[] source = new char[length];
        System.arraycopy(encodedChars, offset, source, 0, length);
        char[] chars;
        if (maskBytes != null) {
            chars = new char[length];
            char previous = '\0';
            for (int index = 0; index < length; index++) {
                if (maskBytes[index] == 1) {
                    chars[index] = (char) ((source[index] << 1) + 1 - previous);
                } else {
                    chars[index] = (char) ((source[index] << 1) - previous);
                }
                previous = chars[index];
            }
        } else {
            chars = source;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int split = length - rotation;
            System.arraycopy(copy, 0, chars, split, rotation);
            System.arraycopy(copy, rotation, chars, 0, split);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = chars[length - index - 1];
            }
        } else {
            result = chars;
        }
        // The shift is subtracted from each char last, after reversing; a shift of 0 or less
        // leaves the chars unchanged.
        if (shift > 0) {
            for (int index = 0; index < length; index++) {
                result[index] -= shift;
            }
        }
        return new String(result);
    }
}
