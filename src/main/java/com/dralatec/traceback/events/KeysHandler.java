/*
 * Finishes a load for the package names that passed the installed-apps filter. For each one, the
 * cached JSON is parsed and one time field is rewritten relative to the app's first install time,
 * or the current time when none is known; the entry then goes into the result map and its key is
 * deleted. Afterwards every cached key past its expiry is deleted, and the result map goes to the
 * load callback.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class KeysHandler implements InstalledApps.PackageNamesCallback {

    private EntriesHandler outer;
    private HashMap cachedEntries;
    private Map resultMap;

    KeysHandler(EntriesHandler outer, HashMap cachedEntries, Map resultMap) {
        this.outer = outer;
        this.cachedEntries = cachedEntries;
        this.resultMap = resultMap;
    }

    @Override
    public void onPackageNames(List<String> packageNames) {
        for (String packageName : packageNames) {
            String key = EventCache.prefixKey(packageName);
            String jsonString = (String) cachedEntries.get(key);
            long installTime = outer.eventCache.installedApps.getFirstInstallTime(packageName);

            try {
                JSONObject entryJson = new JSONObject(jsonString);
                // Both branches subtract expiryMillis from the same stored value and subtract that
                // result from the base time. For example, with expiryMillis of 604,800,000 ms, a
                // stored 605,800,000 and an install time of 3,000,000 give 2,000,000.
                if (installTime <= 0) {
                    entryJson.put(
                            decodeString((short) 0, (byte) 27, -103, -520489381, -772673719).intern(),
                            System.currentTimeMillis() - (entryJson.getLong(decodeString((short) 0, (byte) -27, -109, -520489396, -772673727).intern()) - EventCache.expiryMillis));
                } else {
                    entryJson.put(
                            decodeString((short) 0, (byte) -106, -104, -520489381, -772673740).intern(),
                            installTime - (entryJson.getLong(decodeString((short) 0, (byte) -27, -109, -520489396, -772673727).intern()) - EventCache.expiryMillis));
                }
                resultMap.put(packageName, entryJson);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString((short) 0, (byte) 123, -94, -520489414, -772673705).intern(), decodeString((short) 0, (byte) 10, -69, -520489428, -772673682).intern() + e.getLocalizedMessage());
            }
            // Runs whether or not parsing succeeded, so a filtered entry is removed even when it
            // could not be returned.
            outer.eventCache.cache.removeValueAsync(key);
        }

        // Scans every entry the store returned, including those whose packages the filter dropped,
        // so those are removed once expired.
        Iterator iterator = EventCache.collectExpiredKeys(cachedEntries).iterator();
        while (iterator.hasNext()) {
            outer.eventCache.cache.removeValueAsync((String) iterator.next());
        }

        outer.callback.onLoaded(resultMap);
    }

    // decodes an obfuscated string from the lookup tables
    private static String decodeString(short shift, byte initial, int base, int seed, int times) {
        StringBuilder builder = new StringBuilder();
        // A base of -119 makes length -1, which switches to reading the length from a table.
        int length = base + 118;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            if (byteTable != null) {
                length = (byte) (byteTable[times + 772673740] + 118);
            } else {
                length = (short) (shortTable[times + 772673740] + 118);
            }
        }
        if (length > 0) {
            int xorKey = seed + 520489497;
            int endIndex = times + length - 2 + 772673740 + (lengthFromTable ? 1 : 0);

            builder.append((char) xorKey);
            // The condition holds exactly while i is below length; each new char adds the next
            // table value, read backwards, to the running key.
            for (int i = 1; (i < length ? 40 : 76) != 76; i++) {
                if (byteTable != null) {
                    byte idx = (byte) (byteTable[endIndex--] + shift);
                    xorKey += idx ^ initial;
                } else {
                    short idx = (short) (shortTable[endIndex--] + shift);
                    xorKey += idx ^ initial;
                }
                builder.append((char) xorKey);
            }
        }
        return builder.toString();
    }

    private static byte[] byteTable = {};
    private static short[] shortTable;
}
