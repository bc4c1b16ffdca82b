package com.dralatec.traceback;

/**
 * Called on every frame while it is registered and the app is in the foreground.
 */
public interface FrameListener {

    void onFrameChanged();
}
