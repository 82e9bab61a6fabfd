package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * A wrapper of {@link ParasoftLogger} for the assistant package.
 */
final class Logger {

    /**
     * Returns the logger for the package.
     */
    static ParasoftLogger getLogger() {
        return _LOGGER;
    }

    /**
     * A utility class, no instance
     */
    private Logger(){}

    /**
     * The logger for the package.
     */
    private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class);
}
