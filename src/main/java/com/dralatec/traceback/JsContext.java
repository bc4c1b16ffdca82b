package com.dralatec.traceback;

/**
 * Runs the functions of a loaded JS source.
 */
public interface JsContext {

    void callFunction(JsCallback callback, String functionName, Object... args);
}
