package com.dralatec.traceback;

import android.webkit.WebChromeClient;

/**
 * A WebChromeClient that stands in for another one.
 */
public interface WebChromeClientWrapper {

    /** @return the client that this one stands in for */
    WebChromeClient getWrappedWebChromeClient();
}
