package com.dralatec.traceback.events;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;

final class ActivityAd$4 extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;

    ActivityAd$4(ActivityAd activityAd, Activity activity) {
        super();
        this.activityAd = activityAd;
        this.activity = activity;
    }

    @Override
    public final void safeRun() {
        if (ActivityAd.access$7900(activityAd, activity)) {
            ActivityAd.access$8000(activityAd).onActivityResumed(activity);
            ActivityAd.access$7800(activityAd, false);
            ActivityAd.access$7100(activityAd, true);
            if ((!ActivityAd.access$7400(activityAd) || ActivityAd.access$7000(activityAd)) && !activity.isFinishing()) {
                activityAd.show(activity, ActivityAd.access$8100(activity));
            }
            ActivityAd.access$7500(activityAd, false);
        }
    }
}
