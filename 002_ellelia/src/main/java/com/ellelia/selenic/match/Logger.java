package com.ellelia.selenic.match;

import com.ellelia.selenic.logger.LoggerFactory;

/**
 * Provides access to the current selenic parent logger.
 */
public class Logger {

    /**
     * One shared logger for the match package, named after this class.
     */
    private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

    private Logger() {
    }

    public static org.slf4j.Logger getLogger() {
        return _LOGGER;
    }

}
