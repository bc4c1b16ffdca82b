package com.dralatec.traceback;

import android.content.Context;

import com.dralatec.traceback.events.AbstractDralatecConnector;

import org.json.JSONObject;

/**
 * Base class of the ad SDK connectors.
 */
public abstract class DralatecConnector extends AbstractDralatecConnector {

    protected DralatecConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    /** @return the JS injected into ad web views */
    public String getWebViewJs() {
        return getJsBase();
    }

    /** Calls a function of the utils JS. */
    public void callUtilsJsFunction(JsCallback callback, String functionName, Object... args) {
        callJsFunction(callback, functionName, args);
    }

    /** @return the connector's remote config merged with the common config */
    public JSONObject getRemoteConfig() {
        return getMergedConfig();
    }
}
