// Stand-in for Singular's attribution callback (an attribution service, not rebuilt). The stand-in Singular never
// calls it.
package net.singular.sdk;

import org.json.JSONObject;

public interface AttributionDataHandler {
    void handle(JSONObject data);
}
