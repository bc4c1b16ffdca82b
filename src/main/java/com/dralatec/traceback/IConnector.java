package com.dralatec.traceback;

import com.dralatec.traceback.events.SessionId;

/**
 * A connector to an ad SDK. Connectors are loaded by name and built with a public
 * {@code (Context, IAgent)} constructor.
 */
public interface IConnector {

    /** Passes a new session config on to the connector. */
    void setConfig(SessionId config);

    /** Starts the connector. */
    void initialize();

    /** Stops the connector and removes its listeners. */
    void shutdown();

    String getConnectorName();

    String getConnectorDisplayName();

    String getConnectorVersion();

    /** @return the version of the ad SDK found at runtime */
    String getSdkVersion();

    String getMinAgentVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();
}
