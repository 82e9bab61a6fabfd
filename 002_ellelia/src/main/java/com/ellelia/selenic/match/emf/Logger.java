/*
 * Holds one slf4j logger, created once when the class loads, which getLogger hands to every
 * caller.
 */
package com.ellelia.selenic.match.emf;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {
    private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

    private Logger() {
    }

    public static org.slf4j.Logger getLogger() {
        return _LOGGER;
    }
}
