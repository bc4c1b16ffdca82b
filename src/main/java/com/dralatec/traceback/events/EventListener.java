/*
 * Callback interface that hands each received event to the implementer as a JSON object.
 */
package com.dralatec.traceback.events;

import org.json.JSONObject;

public interface EventListener {

    void onEventReceived(JSONObject eventData);
}
