/*
 * Holds one SLF4J logger for this package, created once through the project's LoggerFactory and
 * handed out by a static getter; the private constructor prevents instances.
 */
package com.ellelia.selenic.session.processor;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {

    private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);
    
    private Logger() {
        // do nothing
    }
    
    public static org.slf4j.Logger getLogger() {
        return _LOGGER;
    }
}
