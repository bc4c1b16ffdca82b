package com.dralatec.traceback;

import android.app.Activity;
import android.content.Context;

import com.dralatec.traceback.events.AnalyticsManager;
import com.dralatec.traceback.events.ConnectorManager;
import com.dralatec.traceback.events.EventTracker;
import com.dralatec.traceback.events.LifecycleTracker;
import com.dralatec.traceback.events.RemoteFetcher;
import com.dralatec.traceback.events.ReporterFactory;
import com.dralatec.traceback.events.SegmentedText;
import com.dralatec.traceback.events.SessionSettings;
import com.dralatec.traceback.events.SettingsManager;
import com.dralatec.traceback.events.ValueLoader;

/**
 * The SDK's entry class. Its package is the package of the connector classes.
 */
public class DralatecTraceback {

    private static final String TAG = "DralatecTraceback";
    private static boolean started = false;

    /**
     * Builds the SDK's parts in the order their constructors need and sets them going, once. A
     * failure is caught and logged, so the host app goes on.
     */
    public static synchronized void start(final Activity activity) {
        if (started) return;
        started = true;
        new SafeRunnable() {
            @Override
            public final void safeRun() {
                Context context = activity.getApplicationContext();
                SessionSettings session = new SessionSettings();
                RemoteFetcher fetcher = new RemoteFetcher(context);
                SegmentedText endpoint = new SegmentedText();
                SettingsManager manager = new SettingsManager(context, fetcher, endpoint, session, true);
                ValueLoader valueLoader = new ValueLoader(context, manager, fetcher, endpoint.getRoot());
                EventTracker tracker = new EventTracker(context, session, fetcher, endpoint, 0);
                ConnectorManager connectorManager = new ConnectorManager(context, manager, valueLoader, tracker, LogUtils.logDebug);
                connectorManager.initialize(context, null);
                AnalyticsManager analyticsManager = ReporterFactory.create(context, tracker);
                analyticsManager.initialize(context);
                // Last: once it is armed, every activity callback reaches the tracker.
                LifecycleTracker.getInstance().init(activity.getApplication(), activity);
            }

            @Override
            public void onThrowableCaught(Throwable t) {
                LogUtils.LogError(TAG, "Start failed", t);
            }
        }.run();
    }
}
