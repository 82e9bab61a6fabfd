/*
 * Package-private holder of one shared ParasoftLogger for the DTP sharing classes.
 */
package com.ellelia.xtest.share.internal.dtp;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

	static ParasoftLogger getLogger() {
		return _LOGGER;
	}

	private Logger() {
	}

	private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
