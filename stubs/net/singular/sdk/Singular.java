// Stand-in for the Singular attribution SDK (an attribution service, not rebuilt): it is never initialised, so
// its private static boolean (the flag the traceback SDK reads by reflection) stays false, and
// getAttributionData never calls its handler: there is no attribution data.
package net.singular.sdk;

public class Singular {
    private static boolean initialized;

    public static void getAttributionData(AttributionDataHandler handler) {
    }
}
