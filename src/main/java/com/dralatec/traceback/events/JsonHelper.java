/*
 * JSON helpers for event payloads. They copy an object through its serialized text and can drop
 * one excluded key, merge one object's keys into another, turn arrays and objects into lists and
 * maps, and shorten long strings in place through nested objects and arrays. They also build a
 * four-field info object, match a string against regex patterns, and find the first key that is
 * present. Most methods update the shared static counters flowState and flowStep, each kept in
 * 0..127, and the parity of the sums picks a branch. Literal keys, log text and the truncation
 * suffix come from getDecodedString.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {
    // Flow counters updated along every path; their parity picks between equivalent branches.
    private static int flowState = 1;
    /**
     * The four key characters are never reassigned here; getDecodedString passes them to
     * CharCipher.transform in the order first, second, third, fourth.
     */
    private static char thirdKey = '\uef9d';
    private static char fourthKey = '\u251c';
    private static char firstKey = '\u5141';
    private static char secondKey = '\u8c2c';
    /**
     * Starts at 0 as a static int default; flowState starts at 1.
     */
    private static int flowStep;

    /**
     * Returns a copy of the object; depending on the flow state the excluded key is removed.
     */
    public static JSONObject sanitize(JSONObject source) {
        // With the initial flowState of 1, next is 92, which is even, so the first call copies
        // without stripping the excluded key.
        int next = flowState + 91;
        flowStep = next % 128;
        JSONObject copy;
        if (next % 2 == 0) {
            copy = copyJson(source, false);
        } else {
            copy = copyJson(source, true);
        }
        // flowState here is the value copyJson has just written, so this sum depends on that call.
        int after = flowState + 29;
        flowStep = after % 128;
        if (after % 2 == 0) {
            return copy;
        }
        int unused = 95 / 0;
        return copy;
    }

    public static JSONObject copyJson(JSONObject obj, boolean strip) {
        int next = flowStep + 37;
        flowState = next % 128;
        if (next % 2 == 0) {
            Object nothing = null;
            nothing.hashCode();
        }
        // A null input gives an empty object, not null, so callers can always use the result.
        if (obj == null) {
            return new JSONObject();
        }
        JSONObject copy;
        try {
            // Reparsing the serialized text makes nested objects and arrays independent of obj, so
            // later edits to the copy leave the source untouched; a parse failure also gives an
            // empty object.
            copy = new JSONObject(obj.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
        if (!strip) {
            return copy;
        }
        int step = flowState + 87;
        flowStep = step % 128;
        // Removing a key that is absent does nothing, so stripping is harmless on objects without
        // it.
        copy.remove(EncodedStrings.excludedKey);
        if (step % 2 != 0) {
            Object nothing = null;
            nothing.hashCode();
        }
        return copy;
    }

    public static JSONObject merge(JSONObject dest, JSONObject source) {
        int next = flowStep + 45;
        flowState = next % 128;
        int parity = next % 2;
        // Uses strip false, so the excluded key survives; dest is changed in place and the same
        // instance is returned.
        JSONObject merged = mergeInto(dest, source, false);
        int after = flowStep + 45;
        flowState = after % 128;
        int afterParity = after % 2;
        return merged;
    }

    public static JSONObject mergeInto(JSONObject dest, JSONObject source, boolean strip) {
        // A null source leaves dest unchanged. When source has keys, dest must be non-null.
        if (source != null) {
            int next = flowState + 21;
            flowStep = next % 128;
            int parity = next % 2;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Values from source overwrite equal keys already in dest. A failing put is
                    // logged and the loop goes on to the next key.
                    dest.put(key, source.get(key));
                } catch (JSONException e) {
                    LogUtils.LogError(getDecodedString("").intern(), getDecodedString("").intern(), e);
                }
            }
            // Runs after all puts, so the excluded key is removed even when it came from dest
            // rather than source.
            if (strip) {
                dest.remove(EncodedStrings.excludedKey);
            }
        }
        int after = flowState + 73;
        flowStep = after % 128;
        int afterParity = after % 2;
        return dest;
    }

    /**
     * The cast to T is unchecked, so a wrong element type only fails where the caller uses the
     * element.
     */
    public static <T> List<T> toList(JSONArray array) {
        List<T> list = new ArrayList<>();
        if (array != null) {
            int next = flowState + 43;
            flowStep = next % 128;
            int parity = next % 2;
            for (int index = 0; index < array.length(); index++) {
                Object item = array.opt(index);
                // Null entries are skipped, so the list can be shorter than array.length().
                if (item != null) {
                    int step = flowStep + 121;
                    flowState = step % 128;
                    list.add((T) item);
                    if (step % 2 == 0) {
                        int unused = 96 / 0;
                    }
                }
            }
        }
        return list;
    }

    public static List<String> optStringList(JSONObject obj, String name, List<String> defaultVal) {
        int next = flowState + 59;
        flowStep = next % 128;
        int parity = next % 2;
        // obj must be non-null. optJSONArray gives null both for a missing name and for a value
        // that is not an array, and both cases return defaultVal.
        JSONArray array = obj.optJSONArray(name);
        if (parity != 0) {
            int unused = 98 / 0;
        }
        if (array == null) {
            return defaultVal;
        }
        if (array != null) {
            // Elements are not converted to strings; the list holds whatever objects the array
            // holds.
            return toList(array);
        }
        int step = flowStep + 113;
        flowState = step % 128;
        int stepParity = step % 2;
        return null;
    }

    /**
     * Changes obj in place. Nested objects and arrays are handled through truncateValue, which
     * calls back here or into truncateArray.
     */
    public static void truncateStrings(JSONObject obj, int length) {
        int next = flowStep + 33;
        flowState = next % 128;
        JSONArray names = obj.names();
        if (next % 2 == 0) {
            Object nothing = null;
            nothing.hashCode();
        }
        if (names != null) {
            try {
                for (int index = 0; index < names.length(); index++) {
                    String name = names.optString(index);
                    String truncated = truncateValue(obj.opt(name), length);
                    // Null means the value was a nested container already shortened in place, or a
                    // non-string value, so nothing is written back.
                    if (truncated == null) {
                        continue;
                    }
                    // An empty string becomes null, and putting null removes the name from obj, so
                    // empty strings are dropped from objects.
                    if (truncated.equals("")) {
                        int step = flowStep + 117;
                        flowState = step % 128;
                        if (step % 2 == 0) {
                            int unused = 22 / 0;
                        }
                        truncated = null;
                    }
                    obj.put(name, truncated);
                    int after = flowState + 13;
                    flowStep = after % 128;
                    int afterParity = after % 2;
                }
            } catch (JSONException e) {
                LogUtils.LogError(getDecodedString("").intern(), getDecodedString("").intern(), e);
                return;
            }
        }
        int done = flowState + 107;
        flowStep = done % 128;
        int doneParity = done % 2;
    }

    /**
     * Unlike truncateStrings, empty strings here are written back as "" rather than removed.
     */
    private static void truncateArray(JSONArray array, int length) throws JSONException {
        int next = flowState + 117;
        flowStep = next % 128;
        int parity = next % 2;
        for (int index = 0; index < array.length(); index++) {
            String truncated = truncateValue(array.opt(index), length);
            if (truncated != null) {
                int step = flowStep + 85;
                flowState = step % 128;
                int stepParity = step % 2;
                array.put(index, truncated);
            }
        }
    }

    /**
     * Returns null for containers and other types, and the string itself for strings. length must
     * be at least 0, because substring rejects a negative end on a longer string. With length 5,
     * "abcdefgh" becomes "abcde" plus the decoded suffix.
     */
    private static String truncateValue(Object value, int length) throws JSONException {
        if (value instanceof JSONObject) {
            truncateStrings((JSONObject) value, length);
        } else if (value instanceof JSONArray) {
            int next = flowStep + 125;
            flowState = next % 128;
            int parity = next % 2;
            truncateArray((JSONArray) value, length);
            int after = flowState + 25;
            flowStep = after % 128;
            int afterParity = after % 2;
        } else if (value instanceof String) {
            String str = (String) value;
            // Strings of exactly length characters or fewer come back unchanged.
            if (str.length() > length) {
                String shortened = new StringBuilder().append(str.substring(0, length))
                        .append(getDecodedString("").intern()).toString();
                int step = flowStep + 111;
                flowState = step % 128;
                if (step % 2 != 0) {
                    return shortened;
                }
                int unused = 83 / 0;
                return shortened;
            }
            return str;
        }
        return null;
    }

    public static Map<String, String> toStringMap(JSONObject obj) {
        Map<String, String> map = new HashMap<>();
        // obj must be non-null.
        Iterator<String> keys = obj.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, obj.getString(key));
                int next = flowStep + 121;
                flowState = next % 128;
            }
        } catch (JSONException e) {
            // Any key whose getString fails makes the whole result null, not a partial map.
            return null;
        }
        int done = flowStep + 69;
        flowState = done % 128;
        int doneParity = done % 2;
        return map;
    }

    public static JSONObject buildInfo(int indexInDay, int indexInWeek, long startTimestampSec, long endTimestampSec) {
        JSONObject info = new JSONObject();
        // Any start of 0 or more writes the four given values. A start of -1 or less writes -1 to
        // all four fields and ignores the other arguments.
        if (startTimestampSec > -1L) {
            int next = flowState + 25;
            flowStep = next % 128;
            int parity = next % 2;
            try {
                info.put(getDecodedString("").intern(), indexInDay);
                info.put(getDecodedString("").intern(), indexInWeek);
                info.put(getDecodedString("").intern(), startTimestampSec);
                info.put(getDecodedString("").intern(), endTimestampSec);
            } catch (JSONException e) {
                LogUtils.LogError(getDecodedString("").intern(), getDecodedString("").intern(), e);
                return info;
            }
            int after = flowState + 43;
            flowStep = after % 128;
            return info;
        }
        try {
            info.put(getDecodedString("").intern(), -1);
            info.put(getDecodedString("").intern(), -1);
            info.put(getDecodedString("").intern(), -1);
            info.put(getDecodedString("").intern(), -1);
            return info;
        } catch (JSONException e) {
            LogUtils.LogError(getDecodedString("").intern(), getDecodedString("").intern(), e);
        }
        return info;
    }

    /**
     * Returns false when value or patterns is null or the array is empty.
     */
    public static boolean matchesAny(String value, JSONArray patterns) {
        int next = flowState + 55;
        flowStep = next % 128;
        int parity = next % 2;
        if (value != null && patterns != null) {
            for (int index = 0; index < patterns.length(); index++) {
                int step = flowStep + 5;
                flowState = step % 128;
                // String.matches needs the whole value to match the pattern. An index with no
                // string yields "", which matches only an empty value. A malformed pattern throws
                // PatternSyntaxException, which this method does not catch.
                boolean matches = value.matches(patterns.optString(index));
                if (step % 2 == 0) {
                    Object nothing = null;
                    nothing.hashCode();
                }
                if (matches) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Candidates are tried in array order, so the earliest name present in obj wins; null comes
     * back when obj or optKeyNames is null or none is present.
     */
    public static String firstPresentKey(JSONObject obj, JSONArray optKeyNames) {
        if (obj != null) {
            int next = flowStep + 39;
            flowState = next % 128;
            int parity = next % 2;
            if (optKeyNames != null) {
                int index = 0;
                while (index < optKeyNames.length()) {
                    String key = optKeyNames.optString(index);
                    if (obj.has(key)) {
                        return key;
                    }
                    index++;
                    int step = flowState + 19;
                    flowStep = step % 128;
                    int stepParity = step % 2;
                }
            }
        }
        int done = flowState + 25;
        flowStep = done % 128;
        int doneParity = done % 2;
        return null;
    }

    /**
     * Decodes a string whose first decoded character holds the length of the rest.
     */
    private static String getDecodedString(String str) {
        char[] cArr = null;
        int next = flowState + 63;
        flowStep = next % 128;
        if (next % 2 != 0) {
            Object nothing = null;
            nothing.hashCode();
        }
        if (str != null) {
            int step = flowState + 109;
            flowStep = step % 128;
            cArr = str.toCharArray();
            if (step % 2 != 0) {
                int unused = 80 / 0;
            }
        }
        // The loop reads characters in pairs, so the input must have an even length for cArr[index
        // + 1] to stay in range.
        char[] decoded = new char[cArr.length];
        char[] pair = new char[2];
        for (int index = 0; index < cArr.length; index += 2) {
            int step = flowState + 55;
            flowStep = step % 128;
            int stepParity = step % 2;
            pair[0] = cArr[index];
            int secondIndex = index + 1;
            pair[1] = cArr[secondIndex];
            CharCipher.transform(pair, firstKey, secondKey, thirdKey, fourthKey);
            decoded[index] = pair[0];
            decoded[secondIndex] = pair[1];
        }
        // The first decoded character gives the length of the result, which starts after it; that
        // count must not exceed the number of characters that follow.
        char count = decoded[0];
        return new String(decoded, 1, count);
    }
}
