/*
 * Holds a JSON settings object and answers typed lookups on it, each with a fallback when the key
 * is absent. loadSettings asks a ValueLoader for a value: a cached string returned at once
 * replaces the settings if it parses, and a later callback replaces them again and then runs the
 * caller's Runnable. Getters read the current object on each call, so their results change once
 * either path has stored new JSON.
 */
package com.dralatec.traceback.events;

import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsStore {
    private static char[] encodedChars = {};
    private static long xorKey = -39039772019649952L;
    private final List<String> excludedKeys = Arrays.asList(new String[]{decode(0, '\0', 20).intern(),
            decode(20, '\0', 15).intern(), ""});
    private final int defaultRetryLimit = 7;
    /**
     * Created once, so getCachedNames passes the same list instance as its fallback on every call.
     */
    private final List<String> cachedNames;
    private final int defaultBatchSize = 2;
    private JSONObject settings;

    public SettingsStore() {
        cachedNames = new ArrayList<>();
        settings = new JSONObject();
    }

    final void loadSettings(ValueLoader valueLoader, final Runnable runnable) {
        // The Runnable runs only from this callback, after applySettings, even when the contents
        // are empty or do not parse; a cached value alone never triggers it.
        String cached = valueLoader.fetchAlternate(decode(35, '\u0a25', 9).intern(), decode(44, '\u4063', 3).intern(),
                new OnValueReceivedListener() {
            @Override
            public final void onValueReceived(String fileName, String contents) {
                applySettings(contents);
                runnable.run();
            }
        });

        // A null or empty cached value keeps the current settings; JSON that does not parse
        // returns early and likewise leaves them unchanged.
        if (!TextUtils.isEmpty(cached)) {
            try {
                settings = new JSONObject(cached);
            } catch (JSONException e) {
                return;
            }
        }
    }

    private void applySettings(String contents) {
        // Empty or invalid contents leave the previous settings in place.
        if (TextUtils.isEmpty(contents)) {
            return;
        }
        try {
            settings = new JSONObject(contents);
        } catch (JSONException ignored) {
        }
    }

    final List<String> getExcludedKeys() {
        return JsonHelper.optStringList(settings, decode(47, '\u57f3', 3).intern(), excludedKeys);
    }

    final int getRetryLimit() {
        return settings.optInt(decode(50, '\0', 4).intern(), defaultRetryLimit);
    }

    final List<String> getCachedNames() {
        return JsonHelper.optStringList(settings, decode(54, '\0', 3).intern(), cachedNames);
    }

    final int getBatchSize() {
        return settings.optInt(decode(57, '\u9638', 4).intern(), defaultBatchSize);
    }

    public final List<String> getAllowedKeys() {
        // A new list per call, so callers never share a default list.
        return JsonHelper.optStringList(settings, decode(61, '\0', 3).intern(), new ArrayList<String>());
    }

    public final List<String> getIgnoredKeys() {
        return JsonHelper.optStringList(settings, decode(64, '\u3edf', 3).intern(), new ArrayList<String>());
    }

    public final JSONObject getNestedSettings() {
        JSONObject optJSONObject = settings.optJSONObject(decode(67, '\uf7c1', 6).intern());
        // optJSONObject yields null when the key is absent or holds no JSON object; a fresh empty
        // object is returned then.
        return optJSONObject == null ? new JSONObject() : optJSONObject;
    }

    // Decodes a slice of the shared character table with a position-dependent XOR key.
    private static String decode(int offset, char key, int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // The product i*xorKey is taken before either XOR, and the cast keeps the low 16 bits;
            // at i=0 only key is applied, giving encodedChars[offset] ^ key.
            result[i] = (char) (int) (encodedChars[offset + i] ^ i * xorKey ^ key);
        }
        return new String(result);
    }
}
