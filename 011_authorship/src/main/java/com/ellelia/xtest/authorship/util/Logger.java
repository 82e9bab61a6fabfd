package com.ellelia.xtest.authorship.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Class provides easy access to logger instance for this package.
 */
final class Logger {

	/**
	 * One shared logger for the package, keyed by this class rather than by each caller.
	 */
	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

	static ParasoftLogger getLogger() {
		return _LOGGER;
	}

	private Logger() {
		// no instances
	}
}
