/*
 * Supplies one shared logger for this package; the private constructor stops instantiation.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
	
	private Logger() {
	}
	
	public static ParasoftLogger getLogger() {
		return _LOGGER;
	}

}
