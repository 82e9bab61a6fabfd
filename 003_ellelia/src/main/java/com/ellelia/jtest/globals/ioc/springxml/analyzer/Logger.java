package com.ellelia.jtest.globals.ioc.springxml.analyzer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides ParasoftLogger
 * 
 */
final class Logger {

	/**
	 * Bound to IOCAnalyzer, so entries from this package appear under that class.
	 */
	private static final ParasoftLogger _LOGGER;

	static {
		_LOGGER = ParasoftLogger.getLogger( IOCAnalyzer.class );
	}

	/**
	 * Static access only.
	 */
	private Logger() {
	}

	/**
	 * Returns Runtime Logger facility.
	 * 
	 * @return ParasoftLogger object
	 */
	public static ParasoftLogger getLogger() {
		return _LOGGER;
	}
}
