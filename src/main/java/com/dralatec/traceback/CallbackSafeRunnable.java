package com.dralatec.traceback;

/**
 * A {@link SafeRunnable} that carries an ad SDK callback, so that the connector can hand it over
 * to its own thread (see {@link IConnectorAdListener#onCallbackReceived(CallbackSafeRunnable)}).
 */
public abstract class CallbackSafeRunnable extends SafeRunnable {
}
