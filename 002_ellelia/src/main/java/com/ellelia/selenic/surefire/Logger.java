package com.ellelia.selenic.surefire;

import com.ellelia.selenic.logger.LoggerFactory;

/**
 * Holds the single shared slf4j logger for the surefire package.
 */
public class Logger {
	private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

	private Logger() {
	}

	public static org.slf4j.Logger getLogger() {
		return _LOGGER;
	}
}
