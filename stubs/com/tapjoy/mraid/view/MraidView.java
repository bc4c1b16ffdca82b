// Stand-in for Tapjoy's MRAID web view (an ad service, not rebuilt): a plain WebView. The traceback SDK's
// TapjoyAdListener only uses its class name, as the filter for the views it watches.
package com.tapjoy.mraid.view;

import android.content.Context;
import android.webkit.WebView;

public class MraidView extends WebView {
    public MraidView(Context context) {
        super(context);
    }
}
