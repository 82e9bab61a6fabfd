package com.ellelia.xtest.coverage.internal.markers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Simple singleton class to create static logger.
 */
final class Logger{
	/**
	 * @return logger
	 */
    public static ParasoftLogger getLogger(){
        // The logger is created once when the class loads and shared by every caller.
        return _LOGGER;
    }

    /**
     * Private so the class is used only through its static accessor.
     */
    private Logger(){
        // do nothing - no instancing allowed
    }

    private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class);
}
