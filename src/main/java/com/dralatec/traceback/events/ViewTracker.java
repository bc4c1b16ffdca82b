package com.dralatec.traceback.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the window ads being watched and is told when one goes away.
 */
final class ViewTracker {
    private static ViewTracker instance;

    private List<WindowAd> windowAds = new ArrayList<WindowAd>();

    static synchronized ViewTracker getInstance() {
        if (instance == null) {
            instance = new ViewTracker();
        }
        return instance;
    }

    final synchronized void add(WindowAd windowAd) {
        if (!windowAds.contains(windowAd)) {
            windowAds.add(windowAd);
        }
    }

    /** Stops watching the window ad and closes it. */
    final void notifyViewRemoved(WindowAd windowAd) {
        synchronized (this) {
            windowAds.remove(windowAd);
        }
        windowAd.close();
    }
}
