/*
 * Replacement completion listener for a view's media that posts a ViewCompletionDispatch instead
 * of calling the original listener inside the framework callback.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;

final class ViewCompletionWrapper implements MediaPlayer.OnCompletionListener {
    final ViewCompletionReplacer owner;

    ViewCompletionWrapper(final ViewCompletionReplacer owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        this.owner.outer.postOnConnectorThread(new ViewCompletionDispatch(this, mp));
    }
}
