/*
 * Gives classes in this package one shared logger, created once at class load.
 */
package com.ellelia.xtest.coverage.internal.calculators;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

    /**
     * Private so no instances exist; callers use the static accessor.
     */
    private Logger() {
    }

    
    private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

    public static ParasoftLogger getLogger() {
        return _LOGGER;
    }
}
