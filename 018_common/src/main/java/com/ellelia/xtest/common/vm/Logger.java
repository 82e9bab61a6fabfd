package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * UUID logger used to log details of environment and session detection.
 */
final class Logger {

    /** Accessor to the uuid logging wrapper */
    /* package */ static ParasoftLogger getLogger() {
        // Every class in this package logs through this one shared logger.
        return _LOGGER;
    }

    /**
     * Logs a detail of the detection; it shows only when debug (verbose) logging is on.
     */
    /* package */ static void verboseDebug( String sMessage ) {
        _LOGGER.debug( sMessage );
    }

    /**
     * Static access only; no instances.
     */
    private Logger() {}

    /** The uuid logging wrapper */
    private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
