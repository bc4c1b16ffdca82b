/*
 * Polls the Adjust SDK on the main looper for its attribution and, once it is present, hands the
 * attribution's non-null string fields and the Adjust adid to an AttributionSink through an
 * AttributionRunnable. load posts a first attempt at once. While no attribution is ready, each
 * attempt schedules pendingRunnable on the shared handler with a 5000 ms delay, as long as
 * retryEnabled holds. On success, handler and pendingRunnable are both cleared. The retry check
 * runs under a lock on the class object.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for tracking Adjust attribution details
 *
 * This class waits for the Adjust SDK to provide the attribution and passes
 * its fields, together with Adjust's adid, to an attribution sink.
 */
public final class AdjustAttributionTracker implements ReferrerProvider {

    /**
     * Checked under the class lock before each retry is scheduled; when false, polling stops after
     * the current attempt.
     */
    boolean retryEnabled;
    /**
     * Main-looper handler that carries the retries; set to null once the attribution has been
     * delivered.
     */
    Handler handler;
    /**
     * Retry task built in load; it reposts itself through handler until an attribution is found.
     */
    Runnable pendingRunnable;

    /**
     * Default c'tor
     */
    public AdjustAttributionTracker() {
        this.retryEnabled = true;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns Adjust's adid, or null when the call throws; the failure is logged rather than
     * propagated, so the sink is still called without an adid.
     */
    static String fetchAdid() {
        String adid = null;
        try {
            adid = Adjust.getAdid();
        } catch (Throwable e) {
            LogUtils.LogError(decryptString((short) -86, (byte) 0, -85, -1343082032, -774189809).intern(),
                    decryptString((short) -23, (byte) 0, -83, -1343082046, -774189788).intern(), e);
        }
        return adid;
    }

    /**
     * Reads each field declared directly on the object's class by reflection; inherited fields are
     * not visited. Null values are left out, and a value that fails the String cast or cannot be
     * read is skipped. Example: declared fields a="x" and b=null give the map {a=x}.
     */
    static Map<String, String> collectFieldStrings(Object obj)
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (Field field : obj.getClass().getDeclaredFields()) {
            try {
                if (field.get(obj) == null) {
                    continue;
                }
                fields.put(field.getName(), (String) field.get(obj));
            } catch (Exception ex) {
                // fields that cannot be read or are not strings are skipped
            }
        }
        return fields;
    }


    private static byte[] byteKeys = {89, 81, 103, 84, 77, 86, 85, -126, 37, 87, 84, 97, 92, 121, 119, 53, 75, 85, 84, 86,
            82, 18, 11, 108, -61, 24, 21, 34, 29, 58, 56, -48, 16, 28, 12, 23, 38, 21, 94, -59, 26, 20, 23, 68, 0, 0};
    private static int xorKeyA = 1343082115;
    private static int xorKeyB = 774189809;
    private static int keyOffset = 107;
    private static short[] shortKeys;
    /**
     * Retrieves the Adjust attribution on the main thread and, while it is not
     * available yet, retries every 5 seconds.
     * @param sink
     *            Receiver of the attribution
     */
    @Override
    public final void load(final Context context, final AttributionSink sink) {
        // Retry body, doing the same attempt as the first post; when the attribution is still null
        // it reposts itself after 5000 ms, so polling continues at 5 s intervals.
        this.pendingRunnable = new SafeRunnable() {
            @Override
            public final void safeRun() {
                // Any throwable, for example from getDefaultInstance, is swallowed and no retry is
                // scheduled, so polling stops at that point.
                try {
                    final AdjustAttribution attr = Adjust.getDefaultInstance().getAttribution();
                    if (attr != null) {
                        if (attr != null) {
                            ThreadPoster.runOnMainThread(
                                    new AttributionRunnable(AdjustAttributionTracker.this, sink, attr));
                        }
                        // Clearing both references ends the retry chain and drops the runnable,
                        // which holds the sink.
                        handler = null;
                        pendingRunnable = null;
                    } else {
                        // Locking on the class object means retryEnabled is read under one monitor
                        // shared by every tracker instance.
                        synchronized (AdjustAttributionTracker.class) {
                            if (retryEnabled)
                            {
                                handler.postDelayed(pendingRunnable,
                                        5000L);
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
        };
        // The first attempt goes through a fresh main-looper Handler; only retries use the handler
        // field. pendingRunnable is assigned above, before this post, because a failed first
        // attempt schedules it.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                try {
                    final AdjustAttribution adjustAttribution = Adjust.getDefaultInstance().getAttribution();
                    if (adjustAttribution != null) {
                        if (adjustAttribution != null) {
                            ThreadPoster.runOnMainThread(
                                    new AttributionRunnable(AdjustAttributionTracker.this,
                                            sink, adjustAttribution));
                        }
                        handler = null;
                        pendingRunnable = null;
                    } else {
                        synchronized (AdjustAttributionTracker.class) {
                            if (retryEnabled)
                            {
                                handler.postDelayed(
                                        pendingRunnable, 5000L);
                            }
                        }
                    }
                } catch (Throwable t) {
                }
            }
        });
    }

    // Decodes an obfuscated string from the key tables.
    private static String decryptString(short shift, byte mask, int length, int seed, int index) {
        StringBuilder builder = new StringBuilder();
        length += keyOffset;
        boolean fromTable;
        if(length == -1) {
            fromTable = true;
        } else {
            fromTable = false;
        }

        if(fromTable) {
            if(byteKeys != null) {
                length = (byte) (byteKeys[xorKeyB + index] + keyOffset);
            } else {
                length = (short) (shortKeys[xorKeyB + index] + keyOffset);
            }
        }

        if(length > 0) {
            int position = index + length - 2 + xorKeyB;
            if(fromTable) {
                ++position;
            }

            char current = (char)(seed + xorKeyA);
            builder.append(current);

            for(int count = 1; count < length; ++count) {
                if(byteKeys != null) {
                    current += (byte)(byteKeys[position] + shift) ^ mask;
                } else {
                    current += (short)(shortKeys[position] + shift) ^ mask;
                }

                --position;
                builder.append(current);
            }
        }

        return builder.toString();
    }

}
