package com.ellelia.jtest.controller.api.exceptions;

import com.ellelia.jtest.context.api.exceptions.ContextServiceException;

/**
 * Thrown in case setup file registration fails.
 */
public class SetupFileRegistrationException extends ContextServiceException {

	/**
	 * Constructs a new exception with the specified detail message.
	 * @param message the detail message
	 */
	public SetupFileRegistrationException(String message) {
		// Subclass of ContextServiceException, so registration failures propagate through context
		// service error handling.
		super(message);
	}

	/**
	 * Constructs a new exception with the specified cause.
	 * @param cause the cause
	 */
	public SetupFileRegistrationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * @param message the detail message
	 * @param cause the cause
	 */
	public SetupFileRegistrationException(String message, Throwable cause) {
		// Keeps both the message and the underlying cause.
		super(message, cause);
	}

	
	
}
