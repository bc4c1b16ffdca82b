/*
 * Runnable posted by ViewCompletionWrapper that calls the original completion listener, reached
 * through the wrapper's owning replacer, with the player that finished.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;

import com.dralatec.traceback.SafeRunnable;

final class ViewCompletionDispatch extends SafeRunnable {
    private ViewCompletionWrapper parent;
    private MediaPlayer player;

    ViewCompletionDispatch(ViewCompletionWrapper parent, MediaPlayer player) {
        this.parent = parent;
        this.player = player;
    }

    @Override
    public final void safeRun() {
        this.parent.owner.listener.onCompletion(player);
    }
}
