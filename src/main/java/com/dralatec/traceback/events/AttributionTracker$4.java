package com.dralatec.traceback.events;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

final class AttributionTracker$4 extends SafeRunnable {
    private AttributionTracker owner;
    private AttributionSink listener;

    AttributionTracker$4(AttributionTracker tracker, AttributionSink sink) {
        super();
        owner = tracker;
        listener = sink;
    }

    @Override
    public final void safeRun() {
        if (AttributionTracker.isAttributionEnabled(owner) && !AttributionTracker.isSessionStarted(owner)) {
            try {
                AttributionTracker.incrementRetryCount(owner);
                AttributionTracker.loadAttribution(owner, listener);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    if (AttributionTracker.getRetryCount(owner) < 20) {
                        Handler h = new Handler();
                        h.postDelayed(this, 5000L);
                    }
                }
            }
        }
    }
}
