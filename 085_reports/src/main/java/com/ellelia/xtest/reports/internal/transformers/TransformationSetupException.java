package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.ReportException;

/**
 * To be thrown when failed to correctly setup transformer before the actual
 * transformation.
 */
public class TransformationSetupException
extends ReportException {

	/**
	 * Fixed so that serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -1718334176859312374L;
	
	/**
	 * Constructs TransformationSetupException and uses 
	 * the specified message to describe the underlying problem.
	 * @param message - text message
	 */
	public TransformationSetupException( String message ) {
		// Only a message is kept here; no cause is attached.
		super( message );
	}
}
