package com.ellelia.jtest.controller.api.exceptions;

import com.ellelia.xtest.common.api.console.IConsole;

/**
 * Thrown when there is any exceptional situation for command line mode and one needs to exit the execution with
 * non-zero exit code.
 */
public class ExitCodeException extends Exception {
	/**
	 * Kept fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 2074424826783558872L;
	private int _iExitCode = 0;
	private String _sReason = null;
	private IConsole _console = null;

	/**
	 * Constructor 
	 * @param iExitCode
	 * Exit code for this exception 
	 * @param sReason
	 * Reason explanation
	 */
	public ExitCodeException(int iExitCode, String sReason) {
		// Delegates with a null console, so getConsole returns null for exceptions built this way.
		this(iExitCode, sReason, null);
	}
	/**
	 * Constructor 
	 * @param iExitCode
	 * Exit code for this exception 
	 * @param sReason
	 * Reason explanation
	 * @param console 
	 */
	public ExitCodeException(int iExitCode, String sReason, IConsole console) {
		_iExitCode = iExitCode;
		_sReason = sReason;
		_console = console;
	}

	/**
	 * Constructor 
	 * Set exit code to 0 - ok / warning case
	 */
	public ExitCodeException() {
		// Exit code 0 marks an ok or warning outcome; reason and console stay null.
		_iExitCode = 0;		
	}

	/**
	 * Returned exit code 
	 * @return
	 * Returned exit code
	 */
	public int getExitCode() {
		return _iExitCode;
	}
	
	/**
	 * True only for a non-null, non-empty reason; an empty string counts as no reason.
	 */
	public boolean isReason() {
		if(getReason()!=null && getReason().length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returned exit description reason (warning / error) 
	 * @return
	 * Exit description reason (warning / error) 
	 */
	public String getReason() {
		return _sReason;
	}
	
	
	/**
	 * May be null when the exception was built without a console.
	 */
	public IConsole getConsole() {
		return _console;
	}

}
