/*
 * Creates one FieldFinder and one FieldScanner per holder; getters return those same instances.
 */
package com.dralatec.traceback.events;

public final class ServiceHolder {
	private FieldFinder fieldFinder = new FieldFinder();
	private FieldScanner fieldScanner = new FieldScanner();

	public final FieldFinder getFieldFinder() {
		return fieldFinder;
	}

	public final FieldScanner getFieldScanner() {
		return fieldScanner;
	}
}
