/*
 * Runs an in-process broadcast bus. A lazily created singleton maps each receiver to the filters
 * it registered with, and every map operation is synchronized on the instance. sendBroadcast
 * checks the intent against each receiver's filters and posts onReceive to the main looper.
 * Delivery therefore always happens on the main thread, after sendBroadcast has returned.
 */
package com.dralatec.traceback.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process broadcast bus: intents go only to the receivers registered here, on the main thread.
 */
final class InstallTracker {
    private static InstallTracker instance;

    private Context context;
    private Handler mainHandler;
    private Map<BroadcastReceiver, List<IntentFilter>> receivers = new HashMap<BroadcastReceiver, List<IntentFilter>>();

    private InstallTracker(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    static synchronized InstallTracker getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the process-wide singleton does not hold on to a
            // short-lived context passed by the first caller.
            instance = new InstallTracker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Registering the same receiver again appends another filter instead of replacing the list.
     * Duplicate filters are kept.
     */
    final synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        List<IntentFilter> filters = receivers.get(receiver);
        if (filters == null) {
            filters = new ArrayList<IntentFilter>();
            receivers.put(receiver, filters);
        }
        filters.add(filter);
    }

    /** @return the filters the receiver was registered with, or null if it was not */
    final synchronized List<IntentFilter> unregisterReceiver(BroadcastReceiver receiver) {
        // Drops all of the receiver's filters in one step.
        return receivers.remove(receiver);
    }

    /** @return whether any receiver matched the intent */
    final synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
            for (IntentFilter filter : entry.getValue()) {
                // IntentFilter.match returns a negative code when the intent does not match. The
                // MIME type is resolved through the content resolver before matching.
                if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), null) >= 0) {
                    final BroadcastReceiver receiver = entry.getKey();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the main thread. The receiver still gets the intent
                            // even if it was unregistered after this post.
                            receiver.onReceive(context, intent);
                        }
                    });
                    matched = true;
                    // Stops at the first matching filter, so a receiver gets at most one delivery
                    // per broadcast, even with several matching filters.
                    break;
                }
            }
        }
        return matched;
    }
}
