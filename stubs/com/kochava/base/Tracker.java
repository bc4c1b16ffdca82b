// Stand-in for the Kochava attribution SDK's tracker (an attribution service, not rebuilt): it is never
// configured, so its static instance (the field of type Tracker that the traceback SDK looks up by reflection)
// stays null, and getAttribution and getDeviceId answer null.
package com.kochava.base;

public class Tracker {
    private static Tracker instance;

    public static String getAttribution() {
        return null;
    }

    public static String getDeviceId() {
        return null;
    }
}
