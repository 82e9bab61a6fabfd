/*
 * Holds one slf4j logger from the project's LoggerFactory for shared use; the private constructor
 * prevents instances.
 */
package com.ellelia.selenic.report;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {
    private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

    private Logger() {
        //no-op
    }
    
    public static org.slf4j.Logger getLogger(){
        return _LOGGER;
    }
}
