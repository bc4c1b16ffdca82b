/*
 * Contract for loading referrer data for a Context and handing it to an AttributionSink.
 */
package com.dralatec.traceback.events;

import android.content.Context;

public interface ReferrerProvider {
    void load(Context context, AttributionSink sink);
}
