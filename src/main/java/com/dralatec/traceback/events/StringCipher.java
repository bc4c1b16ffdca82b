package com.dralatec.traceback.events;

import android.content.Context;
import android.content.SharedPreferences;

public final class StringCipher {
    // Flow counters updated along every path; their parity picks between equivalent branches.
    private static int flowState = 1;
    private static char cipherKey;
    private static char[] alphabet;
    private static String cachedValue;
    private static String classCheckResult;
    private static int flowStep;

    static {
        initCipher();
        cachedValue = null;
        classCheckResult = null;
        int next = flowState + 43;
        flowStep = next % 128;
        if (next % 2 != 0) {
            Object nothing = null;
            nothing.hashCode();
        }
    }

    static void initCipher() {
        cipherKey = '\u0004';
        alphabet = new char[]{};
    }

    public static String readStoredValue(Context context) {
        int next = flowState + 65;
        flowStep = next % 128;
        int parity = next % 2;
        if (cachedValue == null) {
            if (classCheckResult == null) {
                try {
                    Class.forName(decode("", 25, (byte) 124).intern());
                    classCheckResult = decode("", 4, (byte) 28).intern();
                } catch (Throwable th) {
                    classCheckResult = decode("", 5, (byte) 126).intern();
                }
            }
            if (classCheckResult.equals(decode("", 4, (byte) 28).intern())) {
                int step = flowStep + 5;
                flowState = step % 128;
                SharedPreferences preferences;
                String key;
                if (step % 2 == 0) {
                    preferences = context.getSharedPreferences(decode("", 96, (byte) 16).intern(), 0);
                    key = decode("", 5, (byte) 77);
                } else {
                    preferences = context.getSharedPreferences(decode("", 8, (byte) 51).intern(), 0);
                    key = decode("", 4, (byte) 99);
                }
                cachedValue = preferences.getString(key.intern(), null);
            }
        }
        return cachedValue;
    }

    /**
     * Decodes a string whose characters are substituted pairwise through the alphabet table.
     */
    private static String decode(String str, int length, byte offset) {
        char[] charArray = null;
        if (str != null) {
            int next = flowStep + 1;
            flowState = next % 128;
            charArray = str.toCharArray();
            if (next % 2 == 0) {
                int unused = 70 / 0;
            }
        }
        char[] table = alphabet;
        char key = cipherKey;
        char[] result = new char[length];
        if (length % 2 != 0) {
            int next = flowState + 5;
            flowStep = next % 128;
            int parity = next % 2;
            length--;
            result[length] = (char) (charArray[length] - offset);
        }
        if (length > 1) {
            for (int pos = 0; pos < length; pos += 2) {
                char first = charArray[pos];
                int secondPos = pos + 1;
                char second = charArray[secondPos];
                if (first == second) {
                    result[pos] = (char) (first - offset);
                    result[secondPos] = (char) (second - offset);
                } else {
                    int firstRow = MathUtils.divide(first, key);
                    int firstColumn = MathUtils.remainder(first, key);
                    int secondRow = MathUtils.divide(second, key);
                    int secondColumn = MathUtils.remainder(second, key);
                    if (firstColumn == secondColumn) {
                        int step = flowState + 11;
                        flowStep = step % 128;
                        int stepParity = step % 2;
                        int firstShifted = MathUtils.previousIndex(firstRow, key);
                        int secondShifted = MathUtils.previousIndex(secondRow, key);
                        int firstIndex = MathUtils.multiplyAdd(firstShifted, firstColumn, key);
                        int secondIndex = MathUtils.multiplyAdd(secondShifted, secondColumn, key);
                        result[pos] = table[firstIndex];
                        result[secondPos] = table[secondIndex];
                    } else if (firstRow != secondRow) {
                        int firstIndex = MathUtils.multiplyAdd(firstRow, secondColumn, key);
                        int secondIndex = MathUtils.multiplyAdd(secondRow, firstColumn, key);
                        result[pos] = table[firstIndex];
                        result[secondPos] = table[secondIndex];
                        int step = flowState + 57;
                        flowStep = step % 128;
                        int stepParity = step % 2;
                    } else {
                        int step = flowStep + 93;
                        flowState = step % 128;
                        int stepParity = step % 2;
                        int firstShifted = MathUtils.previousIndex(firstColumn, key);
                        int secondShifted = MathUtils.previousIndex(secondColumn, key);
                        int firstIndex = MathUtils.multiplyAdd(firstRow, firstShifted, key);
                        int secondIndex = MathUtils.multiplyAdd(secondRow, secondShifted, key);
                        result[pos] = table[firstIndex];
                        result[secondPos] = table[secondIndex];
                    }
                }
            }
        }
        String decoded = new String(result);
        int next = flowState + 95;
        flowStep = next % 128;
        if (!(next % 2 != 0)) {
            return decoded;
        }
        Object nothing = null;
        nothing.hashCode();
        return decoded;
    }
}
