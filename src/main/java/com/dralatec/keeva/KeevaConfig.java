package com.dralatec.keeva;

/**
 * Global settings of the Keeva stores.
 */
public class KeevaConfig {

    /** When set, the stores write debug messages to the log. */
    public static boolean logDebug;
}
