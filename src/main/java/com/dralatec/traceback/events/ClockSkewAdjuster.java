/*
 * Rewrites the timestamps in an event's JSON so they line up with a time base taken from
 * TraceSettings. recordTiming must run first: it turns the settings' first, last and deadline
 * timestamps into two offsets and sets the ready flag, and until then adjustTimestamps returns
 * false. adjustTimestamps compares the event's own gap between two stamps with the settings' gap
 * to pick one offset. It then shifts the main stamp and up to two more fields, marks the event as
 * adjusted, and may refresh a session time in its own EventCache.
 */
package com.dralatec.traceback.events;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class ClockSkewAdjuster {
    /**
     * Stays null until recordTiming runs, which adjustTimestamps treats as not set up; false means
     * the deadline was missing.
     */
    private long remoteTime;
    private long baseTime;
    private long remoteDelta;
    private long localDelta;
    private EventCache store;
    private int sourceId;
    private Boolean ready = null;

    /**
     * Each adjuster opens its own EventCache and keeps the id of the source whose events count as
     * local.
     */
    ClockSkewAdjuster(Context appContext, int sourceId) {
        this.store = new EventCache(appContext);
        this.sourceId = sourceId;
    }

    /**
     * Example: first 1000, last 1500, deadline 2000 gives localDelta 1000 and remoteDelta 500.
     */
    final void recordTiming(TraceSettings traceSettings) {
        long remoteBase = traceSettings.getDeadline();
        // A zero deadline falls back to the last timestamp, so remoteDelta ends up 0 and
        // localDelta becomes last minus first.
        if (remoteBase == 0) {
            ready = false;
            remoteBase = traceSettings.getLastTimestamp();
            ErrorLogger.logError(
                    readChars(0, '\0', 28).intern(),
                    readChars(28, '\0', 33).intern(),
                    null, false);
        } else {
            ready = true;
        }

        baseTime = traceSettings.getFirstTimestamp();
        remoteTime = traceSettings.getLastTimestamp();
        localDelta = remoteBase - baseTime;
        remoteDelta = remoteBase - remoteTime;
    }

    /**
     * Returns false if either marker key written below is already present, so an event is never
     * shifted twice, or if recordTiming has not run.
     */
    final boolean adjustTimestamps(JSONObject eventData) {
        if (!eventData.has(readChars(91, '\0', 3).intern()) &&
                !eventData.has(readChars(97, '\0', 3).intern()) && ready != null) {
            try {
                long normalizedStamp;
                boolean useRemote = false;

                // Events without an origin field count as source 1.
                int originNode = eventData.optInt(
                        readChars(86, '\u5333', 3).intern(), 1);
                if (originNode != sourceId) {
                    long remoteEvent = eventData.optLong(
                            readChars(94, '\ue9d3', 3).intern());
                    long localEvent = eventData.optLong(
                            readChars(89, '\u677c', 2).intern());
                    // Using the example above, an event from another source with stamps 1520 and
                    // 1000 gives |500 - 520| = 20, which is over 10, so the remote offset is used:
                    // 1520 + 500 = 2020.
                    long diff = Math.abs((remoteTime - baseTime) - (remoteEvent - localEvent));
                    useRemote = diff > 10L;
                }
                if (useRemote) {
                    normalizedStamp = eventData.optLong(
                            readChars(94, '\ue9d3', 3).intern()) + remoteDelta;
                    // The offset is stored under a marker key, and that key's presence makes any
                    // later call return false.
                    eventData.put(readChars(97, '\0', 3).intern(), remoteDelta);
                } else {
                    normalizedStamp = eventData.optLong(
                            readChars(89, '\u677c', 2).intern()) + localDelta;
                    eventData.put(readChars(91, '\0', 3).intern(), localDelta);
                }
                eventData.put(EncodedStrings.encodedText49, normalizedStamp);

                // Events adjusted without a real deadline are flagged so they can be told apart.
                if (!ready) {
                    eventData.put(readChars(100, '\0', 3).intern(), false);
                }

                if (eventData.has(readChars(103, '\0', 3).intern())) {
                    try {
                        long shiftedAt;
                        // The remote branch reads and writes the same key, while the local branch
                        // reads a different key and writes the result back to the first key.
                        if (useRemote != false) {
                            long eventTime = eventData.optLong(
                                    readChars(103, '\0', 3).intern());
                            shiftedAt = eventTime + remoteDelta;
                        } else {
                            long backupTime = eventData.optLong(
                                    readChars(106, '\uf046', 3).intern());
                            shiftedAt = backupTime + localDelta;
                        }
                        eventData.put(readChars(103, '\0', 3).intern(), shiftedAt);
                    } catch (JSONException ignored) {
                    }
                }

                try {
                    JSONObject dataSnap =
                            eventData.optJSONObject(
                                    readChars(109, '\u4e67', 9).intern());
                    if (dataSnap != null) {
                        Long cachePoint = null;
                        if (useRemote == true) {
                            long cachePos = dataSnap.optLong(
                                    readChars(119, '\u9822', 1).intern());
                            // Only positive values are shifted; zero or a missing value leaves the
                            // nested object unchanged.
                            if (cachePos > 0) {
                                cachePoint = cachePos + remoteDelta;
                            }
                        } else {
                            long cacheAt = dataSnap.optLong(
                                    readChars(118, '\0', 1).intern());
                            if (cacheAt > 0) {
                                cachePoint = cacheAt + localDelta;
                            }
                        }
                        if (cachePoint != null) {
                            dataSnap.put(
                                    readChars(119, '\u9822', 1).intern(),
                                    cachePoint);
                        }
                    }
                } catch (JSONException ignored) {
                }

                // The presence of this key triggers one cache refresh with the new stamp, and the
                // key is then removed so the refresh does not run again.
                if (eventData.has(EncodedStrings.encodedText69)) {
                    String sessionIdentifier =
                            eventData.optString(EncodedStrings.encodedText28);
                    store.refreshTimestamp(sessionIdentifier, normalizedStamp);
                    eventData.remove(EncodedStrings.encodedText69);
                }
            } catch (JSONException ignored) {
            } catch (Exception ex) {
                // A JSONException is swallowed and the method still returns true, but any other
                // exception is logged and the method returns false.
                ErrorLogger.logError(
                        readChars(0, '\0', 28).intern(),
                        readChars(61, '\u2ff4', 25).intern(),
                        ex, false);
                return false;
            }
            return true;
        }

        return false;
    }

    // Decodes an obfuscated string from keyTable.
    private static String readChars(int start, char seed, int length) {
        // Each output char is the table entry XOR the position times keySeed XOR seed, cut down to
        // 16 bits by the char cast.
        char[] sample = new char[length];
        int index = 0;
        while (!(index >= length)) {
            sample[index] =
                    (char) (keyTable[start + index] ^ (index * keySeed) ^ seed);
            index++;
        }
        return new String(sample);
    }

    private static char[] keyTable = {};
    private static long keySeed = 943143546969051871L;
}
