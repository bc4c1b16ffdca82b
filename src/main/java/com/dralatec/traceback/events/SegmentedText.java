/*
 * Holds three strings, a prefix, a suffix and a root, plus one shared default text, all produced
 * by decodeText. decodeText maps each input value through the alphabet table in reverse order and
 * subtracts shiftKey. The static block must call initTables before any decodeText call, because
 * the table and flags start empty. withPath builds a string from the prefix, a fixed separator
 * from decodeText and the caller's path.
 */
package com.dralatec.traceback.events;

public final class SegmentedText {

    /**
     * flagA picks the byte branch and flagB the text branch. flagA is checked first, so it wins
     * when both are set.
     */
    private static boolean flagA;
    private static String defaultText;
    private static boolean flagB;
    private static char[] alphabet;
    private static int shiftKey;
    /**
     * Each instance decodes its own copies when it is built, which happens after the static block
     * has filled the tables.
     */
    private String suffix = decodeText(
            127, null, null, "").intern();
    private String prefix = decodeText(
            127, null, null, "").intern();
    private String root = decodeText(
            127, null, null, "").intern();

    static {
        initTables();
        defaultText =
                decodeText(127, null, null,
                        "").intern();
    }

    public static String getDefaultText() {
        return SegmentedText.defaultText;
    }

    /**
     * A null prefix or path becomes an empty string, so the result never contains "null".
     */
    public final String withPath(String path) {
        StringBuilder builder = new StringBuilder();
        String prefixToUse = prefix != null ? prefix : "";

        return builder.append(prefixToUse)
                .append(decodeText(
                        127, null, null, "").intern())
                .append(path == null ? "" : path)
                .toString();
    }

    public final String getPrefix() {
        return prefix;
    }

    public final String getSuffix() {
        return suffix;
    }

    /**
     * Null is accepted here; withPath handles it and getPrefix returns it as is.
     */
    public final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public final void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public final String getRoot() {
        return root;
    }

    // Decodes a string through the lookup table, reading the input back to front.
    private static String decodeText(int shift, int[] nums, String text, String byteText) {
        try {
            byte[] bytes = byteText != null ? byteText.getBytes("") : null;
            char[] textChars = text != null ? text.toCharArray() : null;
            char[] chars = alphabet;
            int key = shiftKey;
            if (flagA) {
                int length = bytes.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    // Output position i reads input position length-1-i: with three bytes, out[0]
                    // comes from bytes[2], offset by shift into the table, minus key.
                    out[i] = (char) (chars[bytes[length - 1 - i] + shift] - key);
                }
                return new String(out);
            }
            if (flagB) {
                int length = textChars.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    out[i] = (char) (chars[textChars[length - 1 - i] - shift] - key);
                }
                return new String(out);
            }
            // Reached only when both flags are false, and then nums must be non-null.
            int length = nums.length;
            char[] out = new char[length];
            for (int i = 0; i < length; i++) {
                out[i] = (char) (chars[nums[length - 1 - i] - shift] - key);
            }
            return new String(out);
        } catch (Throwable e) {
            // Any failure, checked or not, goes back to the caller unchanged, without being
            // wrapped.
            throw rethrow(e);
        }
    }

    /**
     * Sets both flags to true, so decodeText always takes the byte branch.
     */
    static void initTables() {
        shiftKey = 222;
        alphabet = new char[]{};
        flagB = true;
        flagA = true;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the same throwable object is thrown. The
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
