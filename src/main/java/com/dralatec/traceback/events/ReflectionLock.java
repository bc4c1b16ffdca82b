package com.dralatec.traceback.events;

/**
 * Its class object is the monitor that serialises the reflective field searches.
 */
final class ReflectionLock {
    private ReflectionLock() {
    }
}
