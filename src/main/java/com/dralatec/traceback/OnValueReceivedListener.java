package com.dralatec.traceback;

/**
 * Receives a remote value once it has been fetched.
 */
public interface OnValueReceivedListener {

    void onValueReceived(String key, String value);
}
