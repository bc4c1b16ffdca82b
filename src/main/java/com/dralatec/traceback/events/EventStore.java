package com.dralatec.traceback.events;

/**
 * Settings section that hands out the trace settings of the event uploads.
 */
final class EventStore extends SettingsBase {
    private TraceSettings traceSettings;

    EventStore(SettingsStore settings) {
        initSettings(settings);
    }

    /**
     * @param consume when true, the current settings are handed over and fresh ones start
     */
    final synchronized TraceSettings getTraceSettings(boolean consume) {
        if (traceSettings == null) {
            traceSettings = new TraceSettings();
        }
        TraceSettings current = traceSettings;
        if (consume) {
            traceSettings = null;
        }
        return current;
    }
}
