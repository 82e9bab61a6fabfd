/*
 * Checked exception whose message, cause and message-plus-cause constructors pass straight through
 * to Exception.
 */
package com.ellelia.jtest.globals.exceptions;

public class UnrecognizedQNameException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public UnrecognizedQNameException(String message) {
		super(message);
	}

	public UnrecognizedQNameException(Throwable cause) {
		super(cause);
	}

	public UnrecognizedQNameException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
