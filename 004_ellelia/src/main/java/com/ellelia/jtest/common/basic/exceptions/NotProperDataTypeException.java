package com.ellelia.jtest.common.basic.exceptions;

/**
 * Message-only subtype of DataFileException, so callers can catch it separately.
 */
public class NotProperDataTypeException extends DataFileException {
	static final long serialVersionUID = 1L;

	public NotProperDataTypeException( String message) {
		super(message);
	}
}
