package com.dralatec.traceback.events;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sink of the SDK's events: completes each event with the device part and uploads it to the
 * gathering endpoint.
 */
public final class EventTracker implements EventGenerator.Listener {
    // JSON keys, the upload path and the log tag. Their values are hidden strings that are not part
    // of this code.
    static String KEY_NAME;
    static String KEY_CATEGORY;
    static String KEY_EVENT_ID;
    static String KEY_MESSAGE;
    static String KEY_EXTRA;
    static String EVENTS_PATH;
    static String logTag;

    private EventGenerator generator;
    private RemoteFetcher fetcher;
    private SegmentedText endpoint;

    public EventTracker(Context context, SessionSettings session, RemoteFetcher fetcher,
                        SegmentedText endpoint, int sourceType) {
        this.generator = new EventGenerator(context, session, sourceType, session.getSessionId());
        this.fetcher = fetcher;
        this.endpoint = endpoint;
    }

    /** Sends an event with its metadata, with the full device details. */
    public final void sendEvent(String name, JSONObject data, JSONObject metadata) {
        generator.sendEvent(name, data, metadata, true, this);
    }

    /** Sends a log event, without the device details. */
    public final void logEvent(String name, JSONObject data) {
        generator.sendEvent(name, data, null, false, this);
    }

    static JSONObject buildEventJson(String name, String category, String eventId, String message, JSONObject extra) {
        JSONObject event = new JSONObject();
        try {
            event.put(KEY_NAME, name);
            event.put(KEY_CATEGORY, category);
            event.put(KEY_EVENT_ID, eventId);
            event.put(KEY_MESSAGE, message);
            if (extra != null) {
                event.put(KEY_EXTRA, extra);
            }
        } catch (JSONException e) {
            LogUtils.LogError(logTag, e.getLocalizedMessage(), e);
        }
        return event;
    }

    @Override
    public final void onEventGenerated(JSONObject eventJson) {
        fetcher.submit(endpoint.withPath(EVENTS_PATH), eventJson, new EventCallback() {
            @Override
            public void onComplete(PendingEvent event) {
            }

            @Override
            public void onError(PendingEvent event, String errorMessage) {
                LogUtils.LogError(logTag, errorMessage);
            }
        });
    }
}
