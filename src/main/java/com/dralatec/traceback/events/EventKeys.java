package com.dralatec.traceback.events;

/**
 * JSON keys of an event's metadata. The values are hidden strings that are not part of this code.
 */
final class EventKeys {
    static String METADATA_KEY;
    static String METADATA_EXTRA_KEY;
}
