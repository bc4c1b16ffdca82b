package com.dralatec.traceback.events;

/**
 * The connectors that ship, by the names that end their class names (lowercased, their folders under integrations/).
 */
final class DefaultConnectors {
    static String[] names = {"Chartboost", "Tapjoy"};
}
