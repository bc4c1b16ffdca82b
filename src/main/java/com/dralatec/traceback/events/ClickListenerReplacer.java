/*
 * Installs, through the connector's agent, a wrapper click listener on the stored view. Each click
 * on that wrapper posts a task to the connector thread, and only that task calls the caller's
 * listener, so the caller's code is not invoked from the wrapper itself.
 */
package com.dralatec.traceback.events;

import android.view.View;

import com.dralatec.traceback.SafeRunnable;

final class ClickListenerReplacer extends SafeRunnable {
    ClickListenerReplacer(final ConnectorAdHandler connector, View view, final View.OnClickListener listener) {

        super();
        this.connector = connector;

        this.targetView = view;
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        // Each call to safeRun builds a new wrapper and asks the agent to replace the view's
        // listener with it.
        connector.getAgent().replaceOnClickListener(targetView, new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                connector.postOnConnectorThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        // The view passed here is the one the framework reports as clicked, not
                        // the stored targetView field.
                        listener.onClick(view);
                    }
                });
            }
        });
    }

    final ConnectorAdHandler connector;

    final View.OnClickListener listener;

    private View targetView;
}
