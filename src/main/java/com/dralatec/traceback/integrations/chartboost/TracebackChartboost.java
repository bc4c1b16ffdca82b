/*
 * Final Chartboost connector that hands its Android context and agent to ChartboostConnector and
 * exposes version constants for itself, the supported SDK range and the minimum agent.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackChartboost extends ChartboostConnector {
    public static final String CONNECTOR_VERSION = "4.0.3";
    public static final String SDK_MIN_SUPPORTED_VERSION = "6.4.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "7.3.1";
    public static final String MIN_AGENT_VERSION = "4.0.0";

    public TracebackChartboost(final Context context, final IAgent agent) {
        // All setup is left to the superclass; this class adds no state.
        super(context, agent);
    }
}
