package com.ellelia.xtest.common.ui.editors.text;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger
 */
final class Logger {

	/**
	 * Returns the ParasoftLogger used by the editors package.
	 * @return the logger
	 */
	static ParasoftLogger getLogger() {
		return _LOGGER;
	}
	
	/**
	 * Private constructor
	 */
	private Logger() {
	}

	/**
	 * One logger shared by the whole package, created when the class is first used.
	 */
	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
