/*
 * Declares a single-method callback whose perform() runs an action with no arguments and no
 * result.
 */
package com.dralatec.traceback.events;

public interface Action {
    public void perform();
}
