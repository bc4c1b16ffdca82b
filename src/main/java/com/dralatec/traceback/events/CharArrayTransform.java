package com.dralatec.traceback.events;

/**
 * Seeded array routine of the SDK's string decoders. The hidden strings are not part of this code.
 */
final class CharArrayTransform {
    static char[] transform(long seed, char[] chars) {
        throw new UnsupportedOperationException("the SDK's hidden strings are not part of this code");
    }
}
