package com.dralatec.traceback.events;

import org.json.JSONObject;

/**
 * Base of the JSON-backed settings sections: holds the shared settings store and the JSON
 * config last applied.
 */
public abstract class SettingsBase {
    private SettingsStore settings;
    private JSONObject config = new JSONObject();

    final void initSettings(SettingsStore settings) {
        this.settings = settings;
    }

    final SettingsStore getSettingsStore() {
        return settings;
    }

    public void applyJson(JSONObject json) {
        this.config = json;
    }

    final JSONObject getConfig() {
        return config;
    }
}
