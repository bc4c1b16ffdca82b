package com.dralatec.traceback.events;

/**
 * Settings section that holds the session id handed to the connectors.
 */
final class LogStore extends SettingsBase {
    private final SessionId sessionId = new SessionId();

    LogStore(SettingsStore settings) {
        initSettings(settings);
    }

    final SessionId getSessionId() {
        return sessionId;
    }
}
