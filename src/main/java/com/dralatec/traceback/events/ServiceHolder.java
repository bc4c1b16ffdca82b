package com.dralatec.traceback.events;

public final class ServiceHolder {
	private FieldFinder infoStore = new FieldFinder();
	private FieldScanner settings = new FieldScanner();

	public final FieldFinder getInfoStore() {
		return infoStore;
	}

	public final FieldScanner getSettings() {
		return settings;
	}
}
