/*
 * Holds the result of an event as an immutable value: the raw payload text, how long it took, and
 * an Origin pairing a status code with a message. The constructor builds the Origin from its
 * status arguments.
 */
package com.dralatec.traceback.events;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an event's payload, its origin and its duration.
 */
public final class PendingEvent {

    public static final class Origin {
        private int code;
        private String message;

        public Origin(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int getStatusCode() {
            return code;
        }

        public final String getMessage() {
            return message;
        }

    }

    private String payload;
    private long durationMillis;
    private PendingEvent.Origin origin;

    public PendingEvent(String payload, int statusCode, String statusMessage, long durationMillis) {
        this.payload = payload;
        this.durationMillis = durationMillis;
        this.origin = new Origin(statusCode, statusMessage);
    }

    public final String getPayload() {
        return payload;
    }

    /**
     * Parses the payload again on each call, so a null or empty payload gives a new empty object,
     * while text that is not a JSON object throws JSONException.
     */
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

    public final long getDurationMillis() {
        return durationMillis;
    }

}
