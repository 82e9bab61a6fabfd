package com.ellelia.selenic.logger;

import org.slf4j.Logger;

/**
 * Gives each package's Logger holder its slf4j logger, named after the holder class.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        // Named by the fully qualified class name, for example
        // com.ellelia.selenic.surefire.Logger.
        return Slf4jLoggerFactory.getInstance().getLogger(clazz.getName());
    }
}
