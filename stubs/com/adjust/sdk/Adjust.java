// Stand-in for the Adjust attribution SDK (an attribution service, not rebuilt): it has no attribution, so
// getAdid and the default instance's getAttribution answer null.
package com.adjust.sdk;

public class Adjust {
    private static final Adjust defaultInstance = new Adjust();

    public static String getAdid() {
        return null;
    }

    public static Adjust getDefaultInstance() {
        return defaultInstance;
    }

    public AdjustAttribution getAttribution() {
        return null;
    }
}
