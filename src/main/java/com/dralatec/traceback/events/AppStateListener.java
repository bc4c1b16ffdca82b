/*
 * The contract ActivityAd implements to receive, through LifecycleTracker, seven activity
 * lifecycle callbacks and two app-level ones for going to the background and returning, each given
 * the activity involved.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the activity lifecycle and the app's moves between foreground and background.
 */
public interface AppStateListener {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);

    void onAppSentToBackground(Activity activity);

    void onAppReturnedToForeground(Activity activity);
}
