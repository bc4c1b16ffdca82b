/*
 * Sends analytics events to an EventTracker after every registered ConnectorEventExpander has had
 * a chance to add data to the event JSON. dispatchEvent moves two metadata entries out of the
 * event data into a separate object before handing both to the tracker. sendEvent drops repeated
 * event ids and applies a percentage sample gate from the SettingsManager before it builds,
 * expands and logs the event. Expanders and seen ids are kept for the dispatcher's lifetime, and
 * nothing here removes them.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.LogUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDispatcher {
    private static int charShift = 51;
    private static char[] charTable = {};
    /**
     * decode checks the bytes flag first, so while it is true the chars and codes arguments are
     * never read.
     */
    private static boolean decodeFromChars = true;
    private static boolean decodeFromBytes = true;
    private Set<ConnectorEventExpander> expanders;
    /**
     * Ids already seen by sendEvent, guarded by synchronizing on the set itself.
     */
    private Set<String> sentIds;
    private EventTracker eventSink;
    private SettingsManager samplingConfig;

    public EventDispatcher(EventTracker tracker, SettingsManager config) {
        this.expanders = new HashSet<>();
        this.sentIds = new HashSet<>();
        this.eventSink = tracker;
        this.samplingConfig = config;
    }

    final void dispatchEvent(String eventName, JSONObject eventData) {
        // Expansion runs first, so the metadata extraction below sees the data as the expanders
        // left it.
        expandData(eventName, eventData);
        JSONObject metadata = new JSONObject();

        try {
            // remove returns null for a missing key, and org.json's put with a null value stores
            // nothing, so an absent key leaves metadata without it.
            metadata.put(EventKeys.METADATA_KEY, eventData.remove(EventKeys.METADATA_KEY));
            metadata.put(EventKeys.METADATA_EXTRA_KEY, eventData.remove(EventKeys.METADATA_EXTRA_KEY));
        } catch (JSONException ignored) {
        }

        eventSink.sendEvent(eventName, eventData, metadata);
    }

    private void expandData(String name, JSONObject data) {
        // Iterates a snapshot, so addExpander calls made during expansion do not change this loop.
        for (ConnectorEventExpander expander : new HashSet<>(expanders)) {
            JSONObject entry = expander.getDataToExpand(name, data);

            if (entry != null) {
                JsonHelper.merge(data, entry);
            }
        }
    }

    public final void trackEvent(String name, String category, String eventId, String message) {
        // Not forced and with no extra data, so a repeated id is dropped unless collection is
        // enabled.
        sendEvent(name, category, eventId, message, null, false);
    }

    public final void sendEvent(String name, String category, String eventId, String message, JSONObject extra, boolean force) {
        synchronized (this.sentIds) {
            // A seen id is skipped only if force is false and the config is null or has collection
            // disabled; force=true or collection enabled lets duplicates through.
            if (this.sentIds.contains(eventId) && !force && (this.samplingConfig == null || !this.samplingConfig.isCollectionEnabled())) {
                return;
            }

            // The id is recorded before sampling, so an event dropped by sampling still counts as
            // seen.
            this.sentIds.add(eventId);
        }

        // Math.random()*100 falls in [0,100); the sample rate applies only when a config exists
        // and isEnabled is false, otherwise the threshold is 100 and every event passes; a rate of
        // 25 passes about one event in four.
        if (Math.random() * 100.0D < (this.samplingConfig != null && !this.samplingConfig.isEnabled() ? this.samplingConfig.getSampleRate() : 100.0D)) {
            JSONObject event = EventTracker.buildEventJson(name, category, eventId, message, extra);
            expandData(decode(127, null, null, "").intern(), event);
            eventSink.logEvent(decode(127, null, null, "").intern(), event);
            return;
        }
        LogUtils.LogDebug(decode(127, null, null, "").intern(), decode(127, null, null, "").intern());
    }

    public final void addExpander(ConnectorEventExpander expander) {
        expanders.add(expander);
    }

    // Decodes the input back to front through the shared character table.
    private static String decode(int offset, int[] codes, String chars, String bytes) {
        try {
            byte[] byteData = bytes != null ? bytes.getBytes("") : null;
            char[] charData = chars != null ? chars.toCharArray() : null;
            char[] table = charTable;
            int shift = charShift;
            if (decodeFromBytes) {
                int length = byteData.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    // Reads the input from its last element to its first; for length 3, result[0]
                    // comes from index 2; the offset is added here but subtracted in the two other
                    // loops.
                    result[i] = (char) (table[byteData[length - 1 - i] + offset] - shift);
                }
                return new String(result);
            }
            if (decodeFromChars) {
                int length = charData.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[charData[length - 1 - i] - offset] - shift);
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[codes[length - 1 - i] - offset] - shift);
            }
            return new String(result);
        } catch (Throwable thrown) {
            // Checked exceptions, such as one from getBytes, pass through unwrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without a throws clause, and the return
     * type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
