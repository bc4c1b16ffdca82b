package com.dralatec.traceback.events;

/**
 * Callback for the outcome of a {@link PendingEvent}.
 */
public interface EventCallback {

    void onComplete(PendingEvent event);

    void onError(PendingEvent event, String errorMessage);

}
