// Stand-in for Tapjoy's MRAID Browser (an ad service, not rebuilt): an empty activity. The traceback SDK's
// TapjoyAdListener only uses its class name, as the filter for the activities it watches.
package com.tapjoy.mraid.view;

import android.app.Activity;

public class Browser extends Activity {
}
