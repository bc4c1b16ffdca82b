package com.dralatec.traceback.events;

/**
 * JSON keys of the screen and timing fields of an event. The values are hidden strings that are
 * not part of this code.
 */
final class EventForm {
    static String PERSISTENT_TIME;
    static String PREV_SCREEN;
    static String PREV_SCREEN_UUID;
    static String SCREEN;
    static String INITIAL_SCREEN;
}
