/*
 * Holds one shared ParasoftLogger for classes in this package, created when the class loads;
 * instances cannot be constructed.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.transform;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
    private Logger() {
        // hidden
    }

    public static ParasoftLogger getLogger() {
        return _LOGGER;
    }

    private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
