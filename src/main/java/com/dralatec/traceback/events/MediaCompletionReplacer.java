/*
 * When run, swaps the player's completion listener for a CompletionListenerWrapper pointing back
 * here, so the original listener kept in listener is later called through a posted
 * CompletionDispatch. The wrapper and dispatch read outer and listener, which is why they are
 * package-visible.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;

import com.dralatec.traceback.SafeRunnable;

final class MediaCompletionReplacer extends SafeRunnable {
    final ConnectorAdHandler outer;
    private MediaPlayer player;
    final MediaPlayer.OnCompletionListener listener;

    MediaCompletionReplacer(final ConnectorAdHandler outer,
                            final MediaPlayer player,
                            final MediaPlayer.OnCompletionListener listener) {
        this.outer = outer;
        this.player = player;
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        this.outer.getAgent().replaceOnMediaCompletionListener(this.player,
                new CompletionListenerWrapper(this));
    }
}
