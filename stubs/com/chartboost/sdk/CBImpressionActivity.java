// Stand-in for Chartboost's impression activity (an ad service, not rebuilt): an empty activity. The traceback
// SDK's ChartboostAdListener only uses its class name, as the filter for the activities it watches.
package com.chartboost.sdk;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
