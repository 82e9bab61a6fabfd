/*
 * Holds one shared logger, created at class load, for the storage classes in this package.
 */
package com.ellelia.xtest.common.ui.configs.manager;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

	static ParasoftLogger getLogger(){
		return _LOGGER;
	}

	private Logger(){}

	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
