package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.logger.LoggerFactory;

/**
 * Provides easy access to the Locator Creator logger.
 */
public class Logger {

    /**
     * All locator creation classes share this single logger.
     */
    private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

    private Logger() {}

    public static org.slf4j.Logger getLogger() {
        return _LOGGER;
    }

}
