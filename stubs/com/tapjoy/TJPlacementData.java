// Stand-in for Tapjoy's placement data (an ad service, not rebuilt): there is no placement, so every getter
// answers null.
package com.tapjoy;

public class TJPlacementData {
    public String getPlacementName() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    public String getHttpResponse() {
        return null;
    }
}
