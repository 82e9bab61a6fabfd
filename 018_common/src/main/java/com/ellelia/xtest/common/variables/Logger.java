/*
 * Holds one package-wide logger, created when the class loads, that the other classes here reach
 * through getLogger.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger.
 */
final class Logger {
        static ParasoftLogger getLogger() {
                return _LOGGER;
        }

        private Logger() {}

        private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
