/*
 * Holds the package's single shared logger; the private constructor prevents instantiation.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
    public static ParasoftLogger getLogger() {
        return _LOGGER;
    }

    private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

    private Logger() {
    }
}
