/*
 * Public entry point; constructs a TapjoyConnector from the context and agent and adds nothing of
 * its own.
 */
package com.dralatec.traceback.integrations.tapjoy;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackTapjoy extends TapjoyConnector {

    public TracebackTapjoy(final Context context, final IAgent agent) {
        super(context, agent);
    }
}
