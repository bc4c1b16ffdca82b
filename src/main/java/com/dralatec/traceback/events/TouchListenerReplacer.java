/*
 * When run, has the agent replace the view's touch listener with a TouchListenerWrapper pointing
 * back here; the original listener kept in listener is then called later through a posted
 * TouchDispatch.
 */
package com.dralatec.traceback.events;

import android.view.View;

import com.dralatec.traceback.SafeRunnable;

final class TouchListenerReplacer extends SafeRunnable {
    final ConnectorAdHandler outer;
    private View view;
    final View.OnTouchListener listener;

    TouchListenerReplacer(final ConnectorAdHandler outer,
                          final View view,
                          final View.OnTouchListener listener) {
        this.outer = outer;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        this.outer.getAgent().replaceOnTouchListener(this.view,
                new TouchListenerWrapper(this));
    }
}
