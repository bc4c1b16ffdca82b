/*
 * Completes refreshTimestamp: it takes the stored JSON for one already-prefixed key, writes the
 * given timestamp into one field and drops another field. It then stores the result back
 * asynchronously under the same key.
 */
package com.dralatec.traceback.events;

import org.json.JSONException;
import org.json.JSONObject;

final class ExpiryUpdate implements AsyncKeevaStore.StringResultListener {

    private EventCache eventCache;
    private long timestamp;
    private String key;

    ExpiryUpdate(EventCache eventCache, long timestamp, String key) {
        this.eventCache = eventCache;
        this.timestamp = timestamp;
        this.key = key;
    }

    @Override
    public void onResult(String json) {
        // A missing entry stays missing rather than being recreated.
        if (json == null) {
            return;
        }

        try {
            JSONObject entry = new JSONObject(json);
            entry.put(decodeString(0, (char) 57636, 3).intern(), timestamp);
            entry.remove(decodeString(3, (char) 29705, 4).intern());
            eventCache.cache.putValueAsync(key, entry.toString());
        } catch (JSONException e) {
            // Unparsable JSON leaves the stored value untouched.
            return;
        }
    }

    // decodes an obfuscated string from the lookup table
    private static String decodeString(int offset, char initial, int length) {
        // Each output char is the table char at offset plus i, XORed with the low 16 bits of i
        // times xorSeed and with initial.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (keyChars[offset + i] ^ (short) (i * xorSeed) ^ (short) initial);
        }
        return new String(chars);
    }

    private static char[] keyChars = {};
    private static long xorSeed = 7696983525749076197L;
}
