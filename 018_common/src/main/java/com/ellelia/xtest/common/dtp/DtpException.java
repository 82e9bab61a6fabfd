package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Signals a failure while talking to DTP; readDtpLocalSettings reports it to the console as a
 * generic read error, logs it and returns null instead of propagating it.
 */
public class DtpException extends ParasoftException {

	private static final long serialVersionUID = -8527128027783023492L;

	/**
	 * Constructs an instance of <code>DtpException</code> with the specified detail message and cause.
	 * @param sMessage the detail message.
	 * @param cause causing exception
	 */
	public DtpException(String sMessage, Throwable cause) {
		super(sMessage, cause);
	}

	/**
	 * Constructor.
	 * @param cause causing exception
	 */
	public DtpException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an instance of <code>DtpException</code> with the specified detail message.
	 * @param sMessage the detail message.
	 */
	public DtpException(String sMessage) {
		super(sMessage);

	}

}
