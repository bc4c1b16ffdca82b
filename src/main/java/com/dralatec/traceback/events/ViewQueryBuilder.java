/*
 * Holds mutable view query settings (two string lists, two ints and two flags), each read by a
 * getter and replaced by a setter that returns this so calls chain. The default strings come from
 * decodeString when each instance is built.
 */
package com.dralatec.traceback.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds query parameters for finding views.
 * Uses fluent interface pattern for easy configuration.
 */
public final class ViewQueryBuilder {
    private static long key = -2432977714866452297L;

    /**
     * Arrays.asList gives a fixed-size list, so adding to or removing from the default values
     * throws UnsupportedOperationException.
     */
    private List<String> values = Arrays.asList(
            decodeString("").intern(),
            decodeString("").intern(),
            "");

    private int count = 7;

    private List<String> names = new ArrayList<>();

    private int index = 2;

    private boolean enabled = true;

    private boolean active = true;

    public final List<String> getValues() {
        return values;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public final ViewQueryBuilder setValues(List<String> value) {
        values = value;
        return this;
    }

    public final int getCount() {
        return count;
    }

    public final ViewQueryBuilder setCount(int value) {
        count = value;
        return this;
    }

    public final List<String> getNames() {
        return names;
    }

    public final ViewQueryBuilder setNames(List<String> value) {
        names = value;
        return this;
    }

    public final int getIndex() {
        return index;
    }

    public final ViewQueryBuilder setIndex(int value) {
        index = value;
        return this;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final ViewQueryBuilder setEnabled(boolean value) {
        enabled = value;
        return this;
    }

    public final boolean isActive() {
        return active;
    }

    public final ViewQueryBuilder setActive(boolean value) {
        active = value;
        return this;
    }

    /**
     * Decodes an encoded string constant: the first four chars of the
     * transformed array act as the key and are not part of the result.
     */
    private static String decodeString(String str) {
        char[] strArray;
        if (str == null) {
            strArray = null;
        } else {
            strArray = str.toCharArray();
        }
        char[] someArray = CharArrayTransform.transform(key, strArray);
        // Each char from index 4 is XORed with one of the first four (i % 4) and with (i - 4) *
        // key, cut to 16 bits by the cast; for i = 5 that is someArray[1] and key.
        for (int i = 4; i < someArray.length; i++) {
            someArray[i] = (char) (someArray[i] ^ someArray[i % 4] ^ ((i - 4) * key));
        }
        // The transformed array needs at least four chars, or this constructor throws.
        return new String(someArray, 4, someArray.length - 4);
    }
}
