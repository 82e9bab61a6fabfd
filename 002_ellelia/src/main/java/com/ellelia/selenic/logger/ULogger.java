/*
 * Static helpers that log an error as one "message: argument" line and send the throwable's
 * message and stack trace to debug level.
 */
package com.ellelia.selenic.logger;

import org.slf4j.Logger;

/**
 * Utility class for logging.
 */
public final class ULogger {

    private ULogger() {
    }

    public static void logThrowable(Logger logger, String errorMsg, Throwable t) {
        // Uses the throwable's own message as the argument.
        logThrowable(logger, errorMsg, t.getMessage(), t);
    }

    public static void logThrowable(Logger logger, String errorMsg, Object arg, Throwable t) {
        logError(logger, errorMsg, arg);
        logger.debug(t.getMessage(), t);
    }

    public static void logError(Logger logger, String errorMsg, Object arg) {
        logger.error("{}: {}", errorMsg, arg);
    }

}
