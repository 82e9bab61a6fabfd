/*
 * Holds one shared package logger, created when the class loads and handed out by getLogger.
 */
package com.ellelia.xtest.cpp.filter.linesuppressions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

    public static ParasoftLogger getLogger(){
        return _LOGGER;
    }
    
    private Logger(){
    }

    private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
