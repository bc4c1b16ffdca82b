// Stand-in for Firebase Remote Config's settings (the service is not rebuilt).
package com.google.firebase.remoteconfig;

/**
 * setConfigSettings ignores these settings, so developer mode does not ease fetch throttling as it
 * does in Firebase.
 */
public class FirebaseRemoteConfigSettings {
    final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static class Builder {
        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerModeEnabled);
        }
    }
}
