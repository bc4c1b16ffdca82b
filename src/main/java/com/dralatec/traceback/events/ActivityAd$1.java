package com.dralatec.traceback.events;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.SafeRunnable;

final class ActivityAd$1 extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;
    private Bundle savedInstanceState;

    ActivityAd$1(ActivityAd activityAd, Activity activity, Bundle bundle) {
        super();
        this.activityAd = activityAd;
        this.activity = activity;
        this.savedInstanceState = bundle;
    }

    @Override
    public final void safeRun() {
        if (ActivityAd.access$7900(activityAd, activity)) {
            ActivityAd.access$8000(activityAd).onActivityCreated(activity, savedInstanceState);
            ActivityAd.access$7700(activityAd);
            ActivityAd.access$7100(activityAd, false);
            if (savedInstanceState != null) {
                ActivityAd.access$7300(activityAd, savedInstanceState.getBoolean(ActivityAd.access$7600()));
                if (ActivityAd.access$7400(activityAd)) {
                    ActivityAd.access$7100(activityAd, true);
                }
                ActivityAd.access$7500(activityAd, true);
                return;
            }
            ActivityAd.access$7300(activityAd, false);
        }
    }
}
