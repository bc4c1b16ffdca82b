package com.dralatec.traceback.events;

import com.dralatec.traceback.SafeRunnable;

final class RetryTask extends SafeRunnable {
	private ResponseCallback callbackOwner;

	RetryTask(ResponseCallback callbackOwner) {
		this.callbackOwner = callbackOwner;
	}

	@Override
	public final void safeRun() {
		callbackOwner.manager.upload();
	}
}
