/*
 * Package-wide static logger, created once at class load and named after GlobalsAPI.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
    private Logger() {
        // utility class
    }

    public static ParasoftLogger getLogger() {
        return _LOGGER;
    }

    private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( GlobalsAPI.class );
}
