/*
 * Holds one shared logger instance for this package's analysis classes, created when the class
 * loads.
 */
package com.ellelia.xtest.common.ui.testassist.analysis.impl;

import com.ellelia.xtest.logging.api.ParasoftLogger;

@SuppressWarnings( { "nls" } )
final class Logger {

	static ParasoftLogger getLogger() {
		return _LOGGER;
	}

	private Logger() {
	}

	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
