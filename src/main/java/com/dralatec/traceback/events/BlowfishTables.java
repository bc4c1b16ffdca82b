package com.dralatec.traceback.events;

/**
 * S-boxes of the block routine that decodes the SDK's hidden strings. The tables are not part of
 * this code.
 */
final class BlowfishTables {
    static final BlowfishTables INSTANCE = new BlowfishTables();

    final int[][] sBoxes;

    private BlowfishTables() {
        throw new UnsupportedOperationException("the SDK's hidden strings are not part of this code");
    }
}
