package com.dralatec.traceback.events;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.SafeRunnable;

final class ActivityAd$9 extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;
    private Bundle outState;

    ActivityAd$9(ActivityAd activityAd, Activity activity, Bundle bundle) {
        super();
        this.activityAd = activityAd;
        this.activity = activity;
        this.outState = bundle;
    }

    @Override
    public final void safeRun() {
        if (ActivityAd.access$7900(activityAd, activity)) {
            ActivityAd.access$8000(activityAd).onActivitySaveInstanceState(activity, outState);
            if (outState != null) {
                outState.putBoolean(ActivityAd.access$7600(), ActivityAd.access$7400(activityAd));
            }
            ActivityAd.access$7800(activityAd, true);
        }
    }
}
