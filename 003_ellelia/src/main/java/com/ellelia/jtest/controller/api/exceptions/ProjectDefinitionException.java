package com.ellelia.jtest.controller.api.exceptions;

import com.ellelia.jtest.context.api.exceptions.ContextServiceException;

/**
 * Thrown in case of missing or incorrect project definition.
 */
public class ProjectDefinitionException extends ContextServiceException {
	/**
	 * Kept fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -1221123202633505482L;

	/**
	 * Constructs a new exception with the specified detail message.
	 * @param message the detail message
	 */
	public ProjectDefinitionException(String message) {
		// Being a ContextServiceException, this is caught wherever context service failures are
		// handled.
		super(message);
	}

	/**
	 * Constructs a new exception with the specified cause.
	 * @param cause the cause
	 */
	public ProjectDefinitionException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * @param message the detail message
	 * @param cause the cause
	 */
	public ProjectDefinitionException(String message, Throwable cause) {
		// Keeps both the message and the underlying cause.
		super(message, cause);
	}
}
