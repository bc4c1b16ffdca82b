package com.dralatec.traceback.events;

public final class BooleanSettings extends SettingsBase {
    private static char[] table = {};
    private static char gridSize = '\u0002';
    private final boolean loggingEnabled = true;
    private final boolean trackingEnabled = true;

    public BooleanSettings(SettingsStore settingsStore) {
        initSettings(settingsStore);
    }

    public final boolean isLoggingEnabled() {
        return getConfig().optBoolean(decode("", 4, (byte) 60).intern(), loggingEnabled);
    }

    public final boolean isTrackingEnabled() {
        return getConfig().optBoolean(decode("", 4, (byte) 20).intern(), trackingEnabled);
    }

    // Decodes the string pair by pair through a square character grid; equal pairs are only shifted.
    private static String decode(String encoded, int length, byte shift) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        char[] alphabet = table;
        char size = gridSize;
        char[] result = new char[length];
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (source[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = source[i];
                char second = source[i + 1];
                if (first == second) {
                    result[i] = (char) (first - shift);
                    result[i + 1] = (char) (second - shift);
                    continue;
                }
                int firstRow = MathUtils.divide(first, size);
                int firstColumn = MathUtils.remainder(first, size);
                int secondRow = MathUtils.divide(second, size);
                int secondColumn = MathUtils.remainder(second, size);
                if (firstColumn == secondColumn) {
                    int nextFirstRow = MathUtils.previousIndex(firstRow, size);
                    int nextSecondRow = MathUtils.previousIndex(secondRow, size);
                    result[i] = alphabet[MathUtils.multiplyAdd(nextFirstRow, firstColumn, size)];
                    result[i + 1] = alphabet[MathUtils.multiplyAdd(nextSecondRow, secondColumn, size)];
                    continue;
                }
                if (firstRow == secondRow) {
                    int nextFirstColumn = MathUtils.previousIndex(firstColumn, size);
                    int nextSecondColumn = MathUtils.previousIndex(secondColumn, size);
                    result[i] = alphabet[MathUtils.multiplyAdd(firstRow, nextFirstColumn, size)];
                    result[i + 1] = alphabet[MathUtils.multiplyAdd(secondRow, nextSecondColumn, size)];
                    continue;
                }
                result[i] = alphabet[MathUtils.multiplyAdd(firstRow, secondColumn, size)];
                result[i + 1] = alphabet[MathUtils.multiplyAdd(secondRow, firstColumn, size)];
            }
        }
        return new String(result);
    }
}
