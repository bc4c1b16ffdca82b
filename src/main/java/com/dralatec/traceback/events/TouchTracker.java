package com.dralatec.traceback.events;

/**
 * Holds the last user touch, used to validate clicks.
 */
final class TouchTracker {
    private static TouchTracker instance;

    private ViewFinder lastTouch = new ViewFinder();

    static synchronized TouchTracker getInstance() {
        if (instance == null) {
            instance = new TouchTracker();
        }
        return instance;
    }

    final synchronized ViewFinder getLastTouch() {
        return lastTouch;
    }
}
