/*
 * Gives code in this package one shared logger, created when the class loads and returned by every
 * getLogger call.
 */
package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
    public static ParasoftLogger getLogger() {
        return _LOGGER;
    }

    private Logger() {
        // utils class
    }

    private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
