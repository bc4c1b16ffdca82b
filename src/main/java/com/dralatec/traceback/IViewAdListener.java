package com.dralatec.traceback;

/**
 * Receives the events of an ad shown in a view: a View in an Activity.
 */
public interface IViewAdListener extends IAdListener {
}
