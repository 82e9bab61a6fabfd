/*
 * Holds one analyzer-wide SLF4J logger, created once through the project's LoggerFactory.
 */
package com.ellelia.selenic.analyzer;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {
	private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

	private Logger() {
	}

	public static org.slf4j.Logger getLogger() {
		return _LOGGER;
	}
}
