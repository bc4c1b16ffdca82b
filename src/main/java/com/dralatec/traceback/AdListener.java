package com.dralatec.traceback;

/**
 * Set by the host app to hear when ads are shown and closed.
 */
public interface AdListener {

    void adDisplayed(String adLabel, Advertising.AdType adType);

    void adClosed(String adLabel, Advertising.AdType adType);
}
