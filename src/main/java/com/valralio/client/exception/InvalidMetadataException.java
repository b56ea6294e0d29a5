/*
 * Unchecked exception that getPlugin throws when the manifest's api version metadata fails its
 * check.
 */
package com.valralio.client.exception;

/**
 * Thrown when the app's manifest does not declare the API version that the library implements.
 */
public class InvalidMetadataException extends RuntimeException {

	public InvalidMetadataException(String message) {
		super(message);
	}
}
