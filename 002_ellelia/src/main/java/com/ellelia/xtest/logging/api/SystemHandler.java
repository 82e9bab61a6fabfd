package com.ellelia.xtest.logging.api;

import java.io.PrintStream;

/**
 * Print everything to System.out or System.err
 */
public class SystemHandler implements ILoggerHandler {
    /**
     * State is static, so every SystemHandler instance shares one switch, level and stream.
     */
    private static boolean LOGGING_ENABLED = true;
    private static ParasoftLevel LOGGING_LEVEL = ParasoftLevel.ERROR;
    private static String STREAM_NAME = SystemHandlerFactory.SYSTEM_OUT_STREAM_NAME;

    private static final String SYSTEM_HANDLER_NAME = "System Handler";

    /**
     * Constructor
     */
    public SystemHandler() {
        //  Empty constructor
    }

    /**
     * Getter for name of the logger
     */
    public String getName() {
        return SYSTEM_HANDLER_NAME;
    }

    /**
     * Method for logging.
     */
    public void log(String sLocationClassName, ParasoftLevel l, Object oMessage, Throwable oThrowable) {
        // Quicky exit if the logging is not enabled
        if (!LOGGING_ENABLED) {
            return;
        }

        // Quicky exit if the loggimg level will not request
        // notification about particular levels
        int iCurrentLevel = l.getLevel();
        int iHandlerLevel = LOGGING_LEVEL.getLevel();

        // Messages below the configured level are dropped; with the default ERROR, only ERROR and
        // higher print.
        if (iCurrentLevel < iHandlerLevel) {
            return;
        }

        PrintStream p = getPrintStream();
        // A null message prints as "null". Print failures
        // never reach the caller.
        try {
            // Print out exception, debug
            p.println('[' + l.getName() + "] " + String.valueOf(oMessage));
            if (oThrowable != null) {
                oThrowable.printStackTrace(p);
            }
        } catch (Throwable th) {}
    }

    /** Switch logging off */
    public static void switchLoggingOff() {
        LOGGING_ENABLED = false;
    }

    /** Switch logging on */
    public static void switchLoggingOn() {
        LOGGING_ENABLED = true;
    }

    //***************************************************
    // Methods for property settings
    //***************************************************

    /** Getter method for levels */
    static ParasoftLevel getLoggingLevel() {
        return LOGGING_LEVEL;
    }

    /** Setter method for levels */
    static void setLoggingLevel(ParasoftLevel l) {
        LOGGING_LEVEL = l;
    }

    /** Setter method for Print Stream */
    static void setSystemStreamName(String sSystemStreamName) {
        STREAM_NAME = sSystemStreamName;
    }

    //***************************************************
    // Methods for miscelaneous purposes.
    //***************************************************

    /** Returns System.err if selected, System.out otherwise. */
    private static java.io.PrintStream getPrintStream() {
        PrintStream p = null;
        // The stream is chosen on each call, so a later name change takes effect at once. Any
        // value other than "err" means System.out.
        if (SystemHandlerFactory.SYSTEM_ERROR_STREAM_NAME.equals(STREAM_NAME)) {
            p = System.err;
        } else {
            p = System.out;
        }

        return p;
    }
}
