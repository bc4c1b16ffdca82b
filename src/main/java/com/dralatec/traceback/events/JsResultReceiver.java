/*
 * Receives results from page script and moves each one to the main thread, where JsResultTask
 * resolves the waiting callback.
 */
package com.dralatec.traceback.events;

import android.webkit.JavascriptInterface;

final class JsResultReceiver {
    final JsBridge bridge;

    JsResultReceiver(final JsBridge bridge) {
        this.bridge = bridge;
    }

    @JavascriptInterface
    public final void returnResultToJava(final String callbackId, final String result) {
        this.bridge.runOnMainThread(new JsResultTask(this, callbackId, result));
    }
}
