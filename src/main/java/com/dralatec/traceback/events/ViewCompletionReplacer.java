/*
 * Like MediaCompletionReplacer but keyed by a view: when run, it has the agent replace the
 * completion listener tied to that view with a ViewCompletionWrapper, so the original listener
 * later runs through a posted ViewCompletionDispatch.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;
import android.view.View;

import com.dralatec.traceback.SafeRunnable;

final class ViewCompletionReplacer extends SafeRunnable {
    final ConnectorAdHandler outer;
    private View view;
    final MediaPlayer.OnCompletionListener listener;

    ViewCompletionReplacer(final ConnectorAdHandler outer,
                           final View view,
                           final MediaPlayer.OnCompletionListener listener) {
        this.outer = outer;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        this.outer.getAgent().replaceOnMediaCompletionListener(this.view,
                new ViewCompletionWrapper(this));
    }
}
