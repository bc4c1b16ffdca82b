/*
 * Fans out lifecycle calls of a composite connector to child connectors registered through
 * addConnector, while reporting name and version data from the first child only. setConfig and
 * shutdown run the inherited behaviour first and then each child in registration order. Children
 * must be added before any metadata getter is called, since those read index 0 of the list.
 */
package com.dralatec.traceback.events;

import android.content.Context;

import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IDralatecMultiConnector;
import com.dralatec.traceback.DralatecConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract connector class for multi connectors
 *
 */
public abstract class AbstractMultiConnector extends AbstractDralatecConnector implements
        IDralatecMultiConnector {

    /**
     * Children in the order they were added; duplicates are kept, so a connector added twice
     * receives each call twice.
     */
    private List<DralatecConnector> connectors;

    protected AbstractMultiConnector(Context context, IAgent agent) {
        super(context, agent);
        this.connectors = new ArrayList<DralatecConnector>();
    }

    @Override
    public void setConfig(SessionId sessionId) {
        super.setConfig(sessionId);
        for (DralatecConnector connector : connectors) {
            connector.setConfig(sessionId);
        }
    }

    @Override
    public void addConnector(DralatecConnector connector) {
        connectors.add(connector);
    }

    @Override
    public void initialize() {
        // Unlike setConfig and shutdown, the inherited initialize is not run here, only the
        // children's.
        for (DralatecConnector connector : connectors) {
            connector.initialize();
        }
    }

    @Override
    public String getConnectorName() {
        // With no children added, get(0) throws IndexOutOfBoundsException; every metadata getter
        // below behaves the same way.
        return connectors.get(0).getConnectorName();
    }

    @Override
    public String getConnectorDisplayName() {
        return connectors.get(0).getConnectorDisplayName();
    }

    @Override
    public String getConnectorVersion() {
        return connectors.get(0).getConnectorVersion();
    }

    @Override
    public String getSdkVersion() {
        return connectors.get(0).getSdkVersion();
    }

    @Override
    public String getMinAgentVersion() {
        return connectors.get(0).getMinAgentVersion();
    }

    @Override
    public String getMinSdkVersion() {
        return connectors.get(0).getMinSdkVersion();
    }

    @Override
    public String getMaxSdkVersion() {
        return connectors.get(0).getMaxSdkVersion();
    }

    @Override
    public void shutdown() {
        // This connector's own ad listeners are shut down before the children, as setConfig does.
        super.shutdown();
        for (DralatecConnector connector : connectors) {
            connector.shutdown();
        }
    }
}
