package com.dralatec.traceback.events;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;

final class ActivityAd$7 extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;

    ActivityAd$7(ActivityAd activityAd, Activity activity) {
        super();
        this.activityAd = activityAd;
        this.activity = activity;
    }

    @Override
    public final void safeRun() {
        if (ActivityAd.access$7900(activityAd, activity)) {
            ActivityAd.access$8000(activityAd).onActivityDestroyed(activity);
            if (ActivityAd.access$7200(activityAd) && ActivityAd.access$7400(activityAd) && activity.isFinishing()) {
                activityAd.remove(activity);
            }
        }
    }
}
