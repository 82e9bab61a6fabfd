/*
 * Gives the classes in this package one shared logger, created once when this class first loads.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger { //NOSONAR

    static ParasoftLogger getLogger() {
        return _LOGGER;
    }
    
    private Logger() {}
    
    private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
