package com.dralatec.traceback.events;

import java.util.Map;

/**
 * Receiver for attribution results
 *
 */
public interface AttributionSink {

    /**
     * Receives the attribution results
     * @param source
     *            source of the result
     * @param attrs
     *            Map of attribution fields
     * @param adid
     *            Adjust's adid (may be null)
     */
    void send(String source, Map<String, String> attrs,
            String adid);
}
