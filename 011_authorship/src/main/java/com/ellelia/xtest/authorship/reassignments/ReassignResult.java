package com.ellelia.xtest.authorship.reassignments;

import com.ellelia.xtest.results.api.IViolation;

/**
 * Allows to read result of reassignments.
 */
public class ReassignResult {
	
	private final IViolation[] _aReassignedData;
	private final Exception _exception;
	private final boolean _bCanceled;

	/**
	 * Creates result with provided status.
	 * @param aReassignedData
	 * @param exception
	 * @param bCanceled
	 */
	public ReassignResult(IViolation[] aReassignedData, Exception exception, boolean bCanceled) {
		// Fields are stored as given: the array is not copied and any argument may be null, so a
		// canceled result can carry neither data nor an exception.
		_aReassignedData = aReassignedData;
		_exception = exception;
		_bCanceled = bCanceled;
	}

	/**
	 * @return list of reassigned violations
	 */
	public IViolation[] getReassignedViolations() {
		return _aReassignedData;
	}

	/**
	 * @return {@code true} if reassignment was canceled
	 */
	public boolean isCanceled() {
		return _bCanceled;
	}
	
	/**
	 * @return exception that occurred during reassignment or {@code null}
	 */
	public Exception getException() {
		return _exception;
	}
}
