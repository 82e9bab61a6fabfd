/*
 * Checked exception built from a message, a cause, or both. ClasspathReader throws it with both
 * when a class cannot be read.
 */
package com.ellelia.jtest.globals.exceptions;

/**
 * Classpath reader module exceptions hierarchy
 * 
 */
public class ClasspathReaderException extends Exception {

	/**
	 * Serial id for serialization
	 */
	private static final long serialVersionUID = 1L;

	public ClasspathReaderException(String message) {
		super(message);
	}

	public ClasspathReaderException(Throwable cause) {
		super(cause);
	}

	public ClasspathReaderException(String message, Throwable cause) {
		super(message, cause);
	}

}
