/*
 * Gives the classes in this package one shared slf4j logger, named after this class and obtained
 * from the project's LoggerFactory.
 */
package com.ellelia.selenic.analyzer.locator.match;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {

    private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

    /**
     * Private, so only the static accessor is used.
     */
    private Logger() {
    }

    public static org.slf4j.Logger getLogger() {
        return _LOGGER;
    }

}
