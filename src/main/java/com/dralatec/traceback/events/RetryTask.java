/*
 * Lets a delayed handler post start the manager's next upload, running through SafeRunnable's
 * safeRun.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.SafeRunnable;

final class RetryTask extends SafeRunnable {
	private ResponseCallback callback;

	RetryTask(ResponseCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void safeRun() {
		callback.manager.upload();
	}
}
