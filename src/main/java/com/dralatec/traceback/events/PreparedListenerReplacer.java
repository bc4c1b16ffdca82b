/*
 * When run, has the agent replace the prepared listener tied to the given view with a
 * PreparedListenerWrapper pointing back here, so the original listener kept in listener later runs
 * through a posted PreparedDispatch.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;
import android.view.View;

import com.dralatec.traceback.SafeRunnable;

final class PreparedListenerReplacer extends SafeRunnable {
    final ConnectorAdHandler outer;
    private View view;
    final MediaPlayer.OnPreparedListener listener;

    PreparedListenerReplacer(final ConnectorAdHandler outer,
                             final View view,
                             final MediaPlayer.OnPreparedListener listener) {
        this.outer = outer;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        this.outer.getAgent().replaceOnMediaPreparedListener(this.view,
                new PreparedListenerWrapper(this));
    }
}
