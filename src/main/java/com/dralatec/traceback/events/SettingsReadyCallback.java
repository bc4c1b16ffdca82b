package com.dralatec.traceback.events;

/**
 * Called with the settings manager once its settings are ready.
 */
interface SettingsReadyCallback {
    void onReady(SettingsManager manager);
}
