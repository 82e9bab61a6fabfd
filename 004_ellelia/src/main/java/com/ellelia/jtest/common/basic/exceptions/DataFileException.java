/*
 * Checked exception with a message and optional cause, and the base of three other exceptions
 * here.
 */
package com.ellelia.jtest.common.basic.exceptions;

public class DataFileException extends Exception {
	static final long serialVersionUID = 1L;

	public DataFileException(String message) {
		super(message);
	}

	public DataFileException(String message, Throwable e) {
		super(message, e);
	}
}
