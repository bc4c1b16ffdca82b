package com.dralatec.traceback.events;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

final class AttributionTracker$5 extends SafeRunnable {
    private AttributionTracker owner;
    private AttributionSink listener;

    AttributionTracker$5(AttributionTracker tracker, AttributionSink sink) {
        super();
        owner = tracker;
        listener = sink;
    }

    @Override
    public final void safeRun() {
        AttributionTracker.loadAttribution(owner, listener);
        AttributionTracker tracker = owner;
        AttributionSink sink = listener;
        Looper looper = Looper.getMainLooper();
        Handler innerHandler = new Handler(looper);
        AttributionTracker$4 innerRunnable = new AttributionTracker$4(tracker, sink);
        long delayMillis = 5000L;
        innerHandler.postDelayed(innerRunnable, delayMillis);
    }
}
