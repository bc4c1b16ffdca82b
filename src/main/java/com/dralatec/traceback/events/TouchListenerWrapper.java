/*
 * Replacement touch listener that posts a copied event for the original listener and returns at
 * once.
 */
package com.dralatec.traceback.events;

import android.view.MotionEvent;
import android.view.View;

final class TouchListenerWrapper implements View.OnTouchListener {
    final TouchListenerReplacer owner;

    TouchListenerWrapper(final TouchListenerReplacer owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        this.owner.outer.postOnConnectorThread(new TouchDispatch(this, view, MotionEvent.obtain(event)));

        // The result is always false: the original listener has not run yet, so its answer is
        // unknown, and under Android's rules false leaves the view's own touch handling in place.
        return false;
    }
}
