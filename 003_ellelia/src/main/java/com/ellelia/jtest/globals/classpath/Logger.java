/*
 * Shared static logger for the classpath package, created once when the class loads and named
 * after the ClasspathAPI class.
 */
package com.ellelia.jtest.globals.classpath;

import com.ellelia.jtest.globals.api.ClasspathAPI;
import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {
    private Logger() {
        // utility class
    }

    public static ParasoftLogger getLogger() {
        return _LOGGER;
    }

    private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( ClasspathAPI.class );
}
