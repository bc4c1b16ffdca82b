package com.dralatec.traceback;

/**
 * An {@link IWindowViewAdListener} that ignores every event; used where no listener is given.
 */
public class WindowViewAdListener extends ActivityAdListener implements IWindowViewAdListener {
}
