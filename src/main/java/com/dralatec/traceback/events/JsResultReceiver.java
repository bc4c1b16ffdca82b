package com.dralatec.traceback.events;

import android.webkit.JavascriptInterface;

final class JsResultReceiver {
    final JsBridge outer;

    JsResultReceiver(final JsBridge outer) {
        this.outer = outer;
    }

    @JavascriptInterface
    public final void returnResultToJava(final String callbackId, final String result) {
        final JsResultTask command = new JsResultTask(this, callbackId, result);
        this.outer.runOnMainThread(command);
    }
}
