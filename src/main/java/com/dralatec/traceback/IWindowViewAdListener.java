package com.dralatec.traceback;

/**
 * Receives the events of an ad shown in a window view: a WebView in a View.
 */
public interface IWindowViewAdListener extends IAdListener {
}
