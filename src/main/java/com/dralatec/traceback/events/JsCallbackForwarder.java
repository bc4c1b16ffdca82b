/*
 * Wraps a JsCallback so that each result or error it receives is handed to the connector as a
 * task. That task runs the wrapped callback's matching method on the connector thread, and the
 * forwarding methods themselves only post the task.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

final class JsCallbackForwarder implements JsCallback {
    /** 
     * The wrapped callback, invoked on the connector thread.
     */
    final JsCallback callback;

    JsCallbackForwarder(final ConnectorAdHandler connector, JsCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    /** 
     * Passes the result on to the wrapped callback on the connector thread.
     */
    @Override
    public final void onResult(final String result) {
        connector.postOnConnectorThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                callback.onResult(result);
            }
        });
    }

    /**
     * Mirrors onResult: the error string is captured by the posted task and delivered unchanged to
     * the wrapped callback's onError.
     */
    @Override
    public final void onError(final String error) {
        connector.postOnConnectorThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                callback.onError(error);
            }
        });
    }
    
    final private ConnectorAdHandler connector;
}
