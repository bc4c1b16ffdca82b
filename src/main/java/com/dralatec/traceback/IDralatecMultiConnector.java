package com.dralatec.traceback;

/**
 * A connector made of several connectors.
 */
public interface IDralatecMultiConnector extends IDralatecConnector {

    void addConnector(DralatecConnector connector);
}
