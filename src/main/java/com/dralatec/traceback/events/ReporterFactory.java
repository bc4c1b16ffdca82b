/*
 * Picks BundledSdkLoader when LinkedSdks reports any attribution SDK linked, otherwise
 * ReflectiveSdkLoader, with the same arguments.
 */
package com.dralatec.traceback.events;

import android.content.Context;

public final class ReporterFactory {
    public static AnalyticsManager create(Context context, EventTracker tracker) {
        return LinkedSdks.isAnyAttributionSdkLinked()
            ? new AnalyticsManager.BundledSdkLoader(context, tracker)
            : new AnalyticsManager.ReflectiveSdkLoader(context, tracker);
    }
}
