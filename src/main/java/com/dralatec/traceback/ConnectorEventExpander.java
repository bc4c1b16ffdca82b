package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Adds data to outgoing events.
 */
public interface ConnectorEventExpander {

    /**
     * @return the data to merge into the event, or {@code null} for none
     */
    JSONObject getDataToExpand(String eventName, JSONObject data);
}
