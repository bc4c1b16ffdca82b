package com.dralatec.traceback.events;

/**
 * Grid index routines of the SDK's string decoders. The hidden strings are not part of this code.
 */
final class MathUtils {
    static int divide(char value, char size) {
        throw new UnsupportedOperationException("the SDK's hidden strings are not part of this code");
    }

    static int remainder(char value, char size) {
        throw new UnsupportedOperationException("the SDK's hidden strings are not part of this code");
    }

    static int previousIndex(int index, char size) {
        throw new UnsupportedOperationException("the SDK's hidden strings are not part of this code");
    }

    static int multiplyAdd(int row, int column, char size) {
        throw new UnsupportedOperationException("the SDK's hidden strings are not part of this code");
    }
}
