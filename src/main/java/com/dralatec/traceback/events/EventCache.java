package com.dralatec.traceback.events;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches JSON entries under prefixed keys, each with an expiry time.
 */
public final class EventCache {

    // the time after which cached entries expire
    static final long expiryMillis;

    static {
        initStatics();

        expiryMillis = TimeUnit.DAYS.toMillis(7);
    }

    public interface LoadCallback {
        void onLoaded(Map<String, JSONObject> cachedEntries);
    }

    AsyncKeevaStore cache;
    InstalledApps installedApps;

    public EventCache(Context context) {
        this.installedApps = new InstalledApps(context);
        this.cache = new AsyncKeevaStore(context, decodeString(0, (char) 8418, 30).intern(), decodeString(30, (char) 19974, 29).intern());
    }

    public InstalledApps getInstalledApps() {
        return this.installedApps;
    }

    /**
     * Stores a copy of the entry in the cache together with its expiry time.
     * @param key The key of the entry to store, without the prefix.
     * @param discoveryTime The base time from which the expiry time is computed.
     * @param data The values to store.
     */
    public void storeEntry(String key, long discoveryTime, JSONObject data) {
        data = JsonHelper.copyJson(data, true);

        long expiryTime = discoveryTime + expiryMillis;

        try {
            data.put(decodeString(59, (char) 32852, 9).intern(), expiryTime);
            data.put(decodeString(68, (char) 38875, 3).intern(), discoveryTime);
            data.put(decodeString(71, (char) 0, 4).intern(), false);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(75, (char) 0, 24).intern(), decodeString(99, (char) 0, 38).intern() + e.getLocalizedMessage());
        }

        cache.putValue(prefixKey(key), data.toString());
    }

    /**
     * Loads the cached entries asynchronously and hands them to the callback.
     */
    public void load(final LoadCallback callback) {
        AsyncKeevaStore.MapResultListener handler = new EntriesHandler(this, callback);
        cache.getEntriesAsync(prefixKey(decodeString(137, (char) 45644, 1).intern()), handler);
    }

    // returns the keys whose entries have expired
    static List<String> collectExpiredKeys(Map<String, String> cachedEntries) {
        ArrayList<String> expiredKeys = new ArrayList<String>();

        for (String key : cachedEntries.keySet()) {
            try {
                JSONObject entryJson = new JSONObject(cachedEntries.get(key));
                long expiryTime = entryJson.optLong(decodeString(59, (char) 32852, 9).intern());
                if (System.currentTimeMillis() > expiryTime) {
                    expiredKeys.add(key);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(75, (char) 0, 24).intern(), decodeString(138, (char) 27033, 50).intern() + e.getLocalizedMessage());
            }
        }
        return expiredKeys;
    }

    public void refreshTimestamp(String key, long expiryTime) {
        String fullKey = prefixKey(key);
        cache.getValueAsync(fullKey, new ExpiryUpdate(this, expiryTime, fullKey));
    }

    public static String prefixKey(String key) {
        return decodeString(188, (char) 0, 19).intern() + key;
    }

    // decodes an obfuscated string from the lookup table
    static String decodeString(int offset, char initial, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (keyChars[offset + i] ^ (short) (i * xorSeed) ^ (short) initial);
        }
        return new String(chars);
    }

    private static char[] keyChars;
    private static long xorSeed;

    private static void initStatics() {
        keyChars = new char[] {};
        xorSeed = 2225950533721826619L;
    }
}
