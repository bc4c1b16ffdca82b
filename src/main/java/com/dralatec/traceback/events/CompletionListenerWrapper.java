/*
 * Stands in for a player's completion listener: it only posts a CompletionDispatch, so the
 * original listener runs later from the connector queue.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;

final class CompletionListenerWrapper implements MediaPlayer.OnCompletionListener {
    final MediaCompletionReplacer owner;

    CompletionListenerWrapper(final MediaCompletionReplacer owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(final MediaPlayer player) {
        this.owner.outer.postOnConnectorThread(new CompletionDispatch(this, player));
    }
}
