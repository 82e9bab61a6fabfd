/*
 * Holds a single SLF4J logger from the project's LoggerFactory, handed to every caller of
 * getLogger.
 */
package com.ellelia.selenic.xml;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {
    private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

    private Logger() {
        // Do nothing
    }
    
    public static org.slf4j.Logger getLogger() {
        return _LOGGER;
    }
}
