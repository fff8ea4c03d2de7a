package com.welsatix.acc;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; it hands the service itself to a bound caller.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * The caller gets a direct reference, so this works only within the service's own process.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}
