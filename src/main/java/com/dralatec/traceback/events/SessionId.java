/*
 * Holds a single mutable string id that each new instance fills at construction from a decoded
 * prefix and a random UUID, then exposes through getId and setId. The static counter and seed
 * fields are shared by every instance and rewritten on each call to getId, setId and decodeString.
 */
package com.dralatec.traceback.events;

import java.util.UUID;

/**
 * Wrapper for a string id that starts out as a random UUID.
 */
public class SessionId {

    /**
     * These counters only choose which branch runs; in getId and setId both branches yield the
     * same value, so they never change the returned id.
     */
    private static int counter;
    private static int seed = 1;
    private static int shift = 283;
    private static char[] table = new char[]{'\u018e', '\u0148'};
    private static boolean useChars = true;
    private static boolean useBytes = true;

    private String sessionId;

    public SessionId() {
        // The id is a decoded prefix followed by the UUID text, with every occurrence of a second
        // decoded string removed by replace.
        sessionId = decodeString(127, null, null, "").intern() + UUID.randomUUID().toString()
                .replace(decodeString(127, null, null, "").intern(), "");
    }

    public final String getId() {
        int i = counter + 17;
        seed = i % 128;
        return i % 2 != 0 ? sessionId : sessionId;
    }

    public final SessionId setId(String id) {
        int i = counter + 125;
        seed = i % 128;
        // Stores the given id unchanged and returns this, so calls can be chained.
        sessionId = i % 2 != 0 ? id : id;
        return this;
    }

    // Decodes an obfuscated string constant from table.
    private static String decodeString(int offset, int[] codes, String chars, String bytesString) {
        try {
            int step = seed + 31;
            counter = step % 128;
            byte[] bytes = bytesString != null ? bytesString.getBytes("ISO-8859-1") : null;
            char[] charArray = chars != null ? chars.toCharArray() : null;
            char[] source = table;
            int base = shift;
            // useBytes starts true and nothing here changes it, so this path runs. It reads the
            // bytes back to front, indexes table at byte plus offset and subtracts shift.
            if (useBytes) {
                int bytesStep = counter + 123;
                seed = bytesStep % 128;
                int length = bytes.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    int loopStep = seed + 17;
                    counter = loopStep % 128;
                    result[i] = (char) (source[bytes[length - 1 - i] + offset] - base);
                }
                return new String(result);
            }
            if (useChars) {
                int length = charArray.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    int loopStep = seed + 93;
                    counter = loopStep % 128;
                    result[i] = (char) (source[charArray[length - 1 - i] - offset] - base);
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (source[codes[length - 1 - i] - offset] - base);
            }
            return new String(result);
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown as it is, so callers need not declare it.
            throw sneakyRethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
