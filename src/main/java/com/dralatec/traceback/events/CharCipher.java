package com.dralatec.traceback.events;

/**
 * Pair routine of the SDK's string decoders. The hidden strings are not part of this code.
 */
final class CharCipher {
    static void transform(char[] pair, char key1, char key2, char key3, char key4) {
        throw new UnsupportedOperationException("the SDK's hidden strings are not part of this code");
    }
}
