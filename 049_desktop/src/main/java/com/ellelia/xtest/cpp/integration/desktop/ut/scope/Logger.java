/*
 * Gives this package one shared logger, created when the class loads and returned by a static
 * getter.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut.scope;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

	public static ParasoftLogger getLogger() {
		return _LOGGER;
	}

	private Logger() {}

	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class); 

}
