package com.dralatec.traceback;

/**
 * An {@link IViewAdListener} that ignores every event; used where no listener is given.
 */
public class ViewAdListener extends ActivityAdListener implements IViewAdListener {
}
