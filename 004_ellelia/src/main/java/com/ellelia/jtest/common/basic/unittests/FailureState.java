package com.ellelia.jtest.common.basic.unittests;

/**
 * This enum provides an extensible enumeration for all the possible failure states a unit test could have.
 */
public enum FailureState {

	ASSERTION_ERROR,
	/**
	 * The trailing comma before the semicolon is allowed and declares no extra constant.
	 */
	ERROR,;

	/**
	 * Only an AssertionError or its subclasses count as ASSERTION_ERROR; anything else, null
	 * included, maps to ERROR.
	 */
	public static FailureState getState(final Throwable failure) {
		if (failure instanceof AssertionError ) {
			return FailureState.ASSERTION_ERROR;
		}

		return FailureState.ERROR;
	}

}
