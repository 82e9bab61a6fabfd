/*
 * Gives classes in this package one shared logger named after the package, through a static
 * accessor; the class cannot be instantiated.
 */
package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logging 
 */
final class Logger {
	private Logger(){
		/**
		 * Private constructor
		 */
	}

	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( "com.ellelia.jtest.controller.internal.filters" );

	static ParasoftLogger getLogger() {
		return _LOGGER;
	}
}
