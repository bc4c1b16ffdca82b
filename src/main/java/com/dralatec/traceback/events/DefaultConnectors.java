package com.dralatec.traceback.events;

/**
 * The connectors that ship, by their folder names under integrations/.
 */
final class DefaultConnectors {
    static String[] names = {"chartboost", "tapjoy"};
}
