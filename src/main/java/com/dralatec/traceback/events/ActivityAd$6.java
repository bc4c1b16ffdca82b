package com.dralatec.traceback.events;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;

final class ActivityAd$6 extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;

    ActivityAd$6(ActivityAd activityAd, Activity activity) {
        super();
        this.activityAd = activityAd;
        this.activity = activity;
    }

    @Override
    public final void safeRun() {
        if (ActivityAd.access$7900(activityAd, activity)) {
            ActivityAd.access$8000(activityAd).onActivityPaused(activity);
        }
    }
}
