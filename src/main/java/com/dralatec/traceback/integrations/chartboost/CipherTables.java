package com.dralatec.traceback.integrations.chartboost;

/**
 * The four S-box tables that CharBlockCipher reads. CharBlockCipher serves only ChartboostAdListener.decodeBlocks,
 * which decodes this connector's hidden strings; those strings are not part of this code, so the tables are empty.
 */
final class CipherTables {
    static final CipherTables instance = new CipherTables();

    final int[][] tables = {};
}
