package com.dralatec.traceback.events;

import android.view.MotionEvent;
import android.view.View;

import com.dralatec.traceback.SafeRunnable;

/**
 * Calls the original touch listener on the connector thread with the same view and a copy of the
 * event, as the framework reuses the event once onTouch has returned.
 */
final class TouchDispatch extends SafeRunnable {
    private TouchListenerWrapper parent;
    private View view;
    private MotionEvent event;

    TouchDispatch(TouchListenerWrapper parent, View view, MotionEvent event) {
        this.parent = parent;
        this.view = view;
        this.event = event;
    }

    @Override
    public final void safeRun() {
        this.parent.owner.listener.onTouch(this.view, this.event);
    }
}
