/*
 * Runnable posted by PreparedListenerWrapper that calls the original prepared listener, reached
 * through the wrapper's owning replacer, with the player that became ready.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;

import com.dralatec.traceback.SafeRunnable;

final class PreparedDispatch extends SafeRunnable {
    private PreparedListenerWrapper parent;
    private MediaPlayer player;

    PreparedDispatch(PreparedListenerWrapper parent, MediaPlayer player) {
        this.parent = parent;
        this.player = player;
    }

    @Override
    public final void safeRun() {
        this.parent.owner.listener.onPrepared(player);
    }
}
