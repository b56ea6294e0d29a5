/*
 * Checked exception from BindManagerFactory.create; TaskDispatcher reports it as
 * SERVICE_NOT_FOUND.
 */
package com.valralio.client.exception;

/**
 * Thrown when the store app does not hold the service to bind to.
 */
public class ServiceNotFoundException extends Exception {

	public ServiceNotFoundException(String message) {
		super(message);
	}
}
