/*
 * Runnable posted by CompletionListenerWrapper that calls the original completion listener,
 * reached through the wrapper's owning replacer, with the same player that finished.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;

import com.dralatec.traceback.SafeRunnable;

final class CompletionDispatch extends SafeRunnable {
    private CompletionListenerWrapper parent;
    private MediaPlayer player;

    CompletionDispatch(CompletionListenerWrapper parent, MediaPlayer player) {
        this.parent = parent;
        this.player = player;
    }

    @Override
    public final void safeRun() {
        this.parent.owner.listener.onCompletion(player);
    }
}
