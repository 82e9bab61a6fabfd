/*
 * Holds one logger for the package, created when the class loads; the private constructor prevents
 * instances.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
	private Logger() {	}
	
	static ParasoftLogger getLogger(){
		return _LOGGER;
	}
	
	private final static ParasoftLogger _LOGGER =
		ParasoftLogger.getLogger(Logger.class);
}
