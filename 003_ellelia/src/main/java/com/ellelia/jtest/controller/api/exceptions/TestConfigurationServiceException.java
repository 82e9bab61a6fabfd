package com.ellelia.jtest.controller.api.exceptions;

/**
 * This exception is thrown if there is any problem during handling configuration.
 */
public class TestConfigurationServiceException extends Exception{

	/**
	 * Kept fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -192064410318687489L;

	/**
	 * Constructs a new exception with the specified detail message.
	 * @param message the detail message
	 */
	public TestConfigurationServiceException(String message) {
		// Unrelated to ConfigurationServiceException by type; each must be caught separately.
		super(message);
	}
	
	/**
	 * Constructs a new exception with the specified cause.
	 * @param cause the cause
	 */
	public TestConfigurationServiceException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * @param message the detail message
	 * @param cause the cause
	 */
	public TestConfigurationServiceException(String message, Throwable cause) {
		// Keeps both the message and the underlying cause.
		super(message,cause);
	}
	
}
