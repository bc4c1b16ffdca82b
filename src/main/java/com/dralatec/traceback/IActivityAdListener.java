package com.dralatec.traceback;

/**
 * Receives the events of an ad shown in an activity: a WebView in an Activity.
 */
public interface IActivityAdListener extends IAdListener {
}
