package com.dralatec.traceback.events;

/**
 * Called with the settings manager once its settings are ready.
 */
interface Callback2 {
    void onReady(TracebackManager2 manager);
}
