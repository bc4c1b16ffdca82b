/*
 * Replacement prepared listener that only posts a PreparedDispatch, so the original listener runs
 * later from the connector queue, not inside the framework's callback.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;

final class PreparedListenerWrapper implements MediaPlayer.OnPreparedListener {
    final PreparedListenerReplacer owner;

    PreparedListenerWrapper(final PreparedListenerReplacer owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(final MediaPlayer mp) {
        this.owner.outer.postOnConnectorThread(new PreparedDispatch(this, mp));
    }
}
