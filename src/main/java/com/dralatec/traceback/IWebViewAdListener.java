package com.dralatec.traceback;

/**
 * Receives the events of an ad shown in a web view: a WebView in an Activity.
 */
public interface IWebViewAdListener extends IAdListener {
}
