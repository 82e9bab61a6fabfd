package com.ellelia.jtest.controller.api.exceptions;

/**
 * This exception is thrown if there is any problem during handling configuration.
 */
public class ConfigurationServiceException extends Exception{
	/**
	 * Constructs a new exception with the specified detail message.
	 * @param message the detail message
	 */
	public ConfigurationServiceException(String message) {
		// Passes the message straight to Exception; no cause is recorded, so getCause returns
		// null.
		super(message);
	}
	
	/**
	 * Constructs a new exception with the specified cause.
	 * @param cause the cause
	 */
	public ConfigurationServiceException(Throwable cause) {
		// With only a cause, Exception derives the detail message from the cause's toString.
		super(cause);
	}
	
	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * @param message the detail message
	 * @param cause the cause
	 */
	public ConfigurationServiceException(String message, Throwable cause) {
		super(message,cause);
	}
	
}
