/*
 * Builds event JSON on a background thread and hands it to a listener. The constructor starts a
 * HandlerThread and binds a Handler to its looper. sendEvent and sendBatch only post runnables to
 * that handler, so callers never wait, and work runs one task at a time in posting order.
 * collectDeviceData adds the timestamps, session key, source type and a numeric id to the parent's
 * device data. It adds the last touch info only when asked. The sequence and nextId counters are
 * package-visible, so they are shared with the runnables that use this generator.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.AnyThread;

import com.dralatec.traceback.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventGenerator extends DeviceInfoCollector {

    /** Event listener for when the event generation is done. */
    public interface Listener {

        /**
         * Called after the event data is generated.
         *
         * @param eventJson the generated event data
         */
        void onEventGenerated(JSONObject eventJson);
    }

    /**
     * Set once in the constructor and written unchanged into every event built by
     * collectDeviceData.
     */
    private String sessionKey;

    /**
     * Copied as an int into every event, next to the session key.
     */
    private int sourceType;

    /**
     * Feeds the event id in collectDeviceData. The value 0 is reported as 1, so that field is
     * never 0 when the counter is untouched.
     */
    int sequence;

    /** Id given to the next event passed to {@link #sendEvent}. */
    int nextId;

    /**
     * Bound to the background looper, so posted runnables run in the order sendEvent and sendBatch
     * posted them.
     */
    private Handler handler;
    static int branchSeed;
    static int branchState = 1;

    /**
     * The HandlerThread must be started before getLooper is called, because getLooper returns null
     * for a thread that has not started. Only after start can the Handler be built on it.
     */
    EventGenerator(Context context, SessionSettings settings, int sourceType, String sessionKey) {
        super(context, settings);
        this.sourceType = sourceType;
        this.sequence = 0;
        this.nextId = 1;
        this.sessionKey = sessionKey;

        HandlerThread handlerThread = new HandlerThread(
                decodeText(0, '\0', 23).intern()
        );
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Synchronized, so concurrent callers post in a well-defined order. The event is built later
     * on the handler thread, not on the caller's thread.
     */
    public final synchronized void sendEvent(
            String eventName, JSONObject publicParams, JSONObject privateParams,
            boolean includeDetails, Listener listener
    ) {
        this.handler.post(new SendEventRunnable(
                this, eventName, publicParams, privateParams, includeDetails, listener
        ));
        int i = branchSeed + 61;
        branchState = i % 128;
        int i2 = i % 2;
    }

    /**
     * Uses the same handler as sendEvent, so single events and batches are processed in the order
     * they were submitted.
     */
    public final void sendBatch(
            JSONArray events, boolean includeDetails, Listener listener
    ) {
        this.handler.post(new BatchSendRunnable(this, includeDetails, events, listener));
        int i = branchSeed + 67;
        branchState = i % 128;
        if ((i % 2 == 0 ? (char) 5 : (char) 1) == 5) {
            try {
                int i2 = 76 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    @AnyThread
    public final JSONObject collectDeviceData(
            JSONObject eventJson, boolean includeDetails,
            boolean includeHistory, boolean includeBatteryUsage
    ) throws JSONException {
        long now, nowElapsed;
        synchronized (this) {
            now = UrlUtils.currentTimeMillis();
            nowElapsed = UrlUtils.elapsedRealtime();
        }

        JSONObject json = super.collectDeviceData(eventJson, includeDetails, includeHistory, includeBatteryUsage);

        try {
            // optLong returns 0 when the key is missing, so 0 means there is no stored time. The
            // key is removed either way, so it never appears in the output.
            long persistent = json.optLong(EventForm.PERSISTENT_TIME);
            json.remove(EventForm.PERSISTENT_TIME);
            // Example: now 10,000, nowElapsed 4,000 and persistent 7,000. This gives
            // shiftedElapsed = 4,000 - (10,000 - 7,000) = 1,000. The event is dated 7,000 and
            // 1,000, while 10,000 and 4,000 are kept under the two extra keys.
            if (persistent != 0) {
                // Re-date the event to the stored time; the original capture times are kept alongside
                long shiftedElapsed = nowElapsed - (now - persistent);

                json.put(decodeText(23, '\u155d', 3).intern(), now);
                json.put(decodeText(26, '\u33e8', 3).intern(), nowElapsed);
                now = persistent;
                nowElapsed = shiftedElapsed;
            }

            // Writes the final pair, which is either the current clocks or the shifted ones from
            // above.
            json.put(decodeText(29, '\0', 3).intern(), now);
            json.put(decodeText(32, '\0', 2).intern(), nowElapsed);
            json.put(decodeText(34, '\0', 4).intern(), sessionKey);
            json.put(decodeText(38, '\u21ff', 3).intern(), sourceType);

            // Examples: sequence 0 gives id 1, and sequence 7 gives id 7.
            int uniqueId = sequence == 0 ? 1 : sequence;
            json.put(decodeText(41, '\u9b10', 3).intern(), uniqueId);

            // The touch info is attached only when history is requested; otherwise the event
            // carries just the fields above.
            if (includeHistory) {
                attachDeviceInfo(json);
            }
        } catch (JSONException e) {
            // A failed put is logged, and the partly filled object is still returned rather than
            // thrown.
            LogUtils.LogError(
                    decodeText(44, '\ufdd2', 30).intern(),
                    decodeText(74, '\u049b', 24).intern(),
                    e
            );
        }

        return json;
    }

    /**
     * Takes the last touch recorded by the TouchTracker singleton. JsonHelper turns its type,
     * mode, start time and end time into one object, which is stored under a single key.
     * Synchronized on the same lock as the clock reads.
     */
    private synchronized void attachDeviceInfo(JSONObject json) {
        int i = branchSeed + 75;
        branchState = i % 128;
        int i2 = i % 2;
        TouchTracker tracker = TouchTracker.getInstance();
        ViewFinder finder = tracker.getLastTouch();

        JSONObject info = JsonHelper.buildInfo(
                finder.getType(), finder.getMode(),
                finder.getStartTime(), finder.getEndTime()
        );

        try {
            json.put(decodeText(98, '\0', 9).intern(), info);
        } catch (JSONException e) {
            // If the put fails, the error is logged and the event simply goes out without the
            // touch info.
            LogUtils.LogError(
                    decodeText(44, '\ufdd2', 30).intern(),
                    decodeText(107, '\u50b5', 30).intern(),
                    e
            );
            return;
        }
        int i3 = branchSeed + 81;
        branchState = i3 % 128;
        int i4 = i3 % 2;
    }

    private static char[] charTable = {};
    private static long xorKey = -3328497923698312607L;

    /** Decodes an obfuscated string constant from {@link #charTable}. */
    private static String decodeText(int offset, char s, int length) {
        char[] chArr = new char[length];
        int index = 0;
        while ((index < length ? (char) (22) : (char) (11)) == 22) {
            int i1 = branchState + 43;
            branchSeed = i1 % 128;
            if ((i1 % 2 != 0 ? (char) ('V') : (char) (8)) == 8) {
                // Each output char is the table char at offset + index, XORed with index * xorKey
                // and with s, then cut to 16 bits. Callers intern the result, so repeated keys
                // share one String.
                chArr[index] = (char) (charTable[offset + index] ^ (index * xorKey) ^ s);
                index++;
                continue;
            }
            chArr[index] = (char) ((charTable[offset + index]) & (index % xorKey) & (s));
            index += 55;
        }
        String decryptedString = new String(chArr);
        int i3 = branchSeed + 97;
        branchState = i3 % 128;
        int i4 = i3 % 2;
        return decryptedString;
    }
}
