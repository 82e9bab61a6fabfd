/*
 * Holds one shared SLF4J logger for this package; getLogger returns that same instance on every
 * call.
 */
package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {
	
	private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);
	
	private Logger() {}

	public static org.slf4j.Logger getLogger() {
		return _LOGGER;
	}

}
