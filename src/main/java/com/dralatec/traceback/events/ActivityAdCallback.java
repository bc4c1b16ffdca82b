/*
 * A do-nothing AppStateListener that serves as the callback an ActivityAd forwards each lifecycle
 * event of its ad activity to. ActivityAd holds a plain instance until setCallback replaces it, so
 * subclasses override only the events they need.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.os.Bundle;

/**
 * An {@link AppStateListener} that ignores every callback; subclasses override the ones they need.
 */
public class ActivityAdCallback implements AppStateListener {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onAppSentToBackground(Activity activity) {
    }

    @Override
    public void onAppReturnedToForeground(Activity activity) {
    }
}
