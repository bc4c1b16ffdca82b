// Stand-in for the Tapjoy ad SDK (an ad service, not rebuilt). getVersion answers a fixed plain version, 12.0.0:
// the traceback SDK's ConnectorManager compares it with the Tapjoy connector's min and max SDK versions, which are
// hidden strings in this code, so the version could not be picked inside known bounds.
package com.tapjoy;

public class Tapjoy {
    private static final String VERSION = "12.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
