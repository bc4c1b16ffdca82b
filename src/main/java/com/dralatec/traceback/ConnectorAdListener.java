package com.dralatec.traceback;

import com.dralatec.traceback.events.ConnectorAdHandler;
import com.dralatec.traceback.events.SessionId;

/**
 * Base class of a connector's ad listener.
 */
public abstract class ConnectorAdListener extends ConnectorAdHandler {

    protected ConnectorAdListener(DralatecConnector connector) {
        super(connector);
    }

    /** Hands the session config to the listener. */
    public void setConfig(SessionId config) {
        addAdSource(config);
    }
}
