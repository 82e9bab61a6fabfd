/*
 * Gives the package one shared logger, created once when the class loads and returned by the
 * static getter; the private constructor blocks instances.
 */
package com.ellelia.xtest.cpp.scope.cmake;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {
	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
	
	/**
	 * Returns ParasoftLogger.
	 */
	public static ParasoftLogger getLogger() { return _LOGGER;}

	private Logger() {}
}
