// Stand-in for Kochava's attribution-update listener (an attribution service, not rebuilt). Nothing calls it.
package com.kochava.base;

public interface AttributionUpdateListener {
    void onAttributionUpdated(String attribution);
}
