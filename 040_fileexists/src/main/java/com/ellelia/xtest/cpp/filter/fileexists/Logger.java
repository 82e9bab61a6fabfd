package com.ellelia.xtest.cpp.filter.fileexists;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides the package logger.
 */
public final class Logger {

	/**
	 * Returns the logger object.
	 */
	public static ParasoftLogger getLogger() {
		return _LOGGER;
	}

	//
	// PRIVATE
	//

	private Logger() {
	}

	/**
	 * One shared logger for the whole package, named after this class.
	 */
	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
