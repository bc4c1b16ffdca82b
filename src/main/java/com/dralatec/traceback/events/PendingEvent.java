package com.dralatec.traceback.events;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an event's payload, its origin and its timestamp.
 */
public final class PendingEvent {

    public static final class Origin {
        private int code;
        private String source;

        public Origin(int code, String source) {
            this.code = code;
            this.source = source;
        }

        public final int getStatusCode() {
            return code;
        }

        public final String getBody() {
            return source;
        }

    }

    private String payload;
    private long timestamp;
    private PendingEvent.Origin origin;

    public PendingEvent(String payload, int originCode, String originSource, long timestamp) {
        this.payload = payload;
        this.timestamp = timestamp;
        this.origin = new Origin(originCode, originSource);
    }

    public final String getPayload() {
        return payload;
    }

    public final JSONObject getPayloadJson() throws JSONException {
        if (!TextUtils.isEmpty(payload)) {
            return new JSONObject(payload);
        } else {
            return new JSONObject();
        }
    }

    public final Origin getOrigin() {
        return origin;
    }

    public final long getTimestamp() {
        return timestamp;
    }

}
