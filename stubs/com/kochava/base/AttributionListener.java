// Stand-in for Kochava's attribution listener (an attribution service, not rebuilt). Nothing calls it.
package com.kochava.base;

public interface AttributionListener {
    void onAttributionReceived(String attribution);
}
