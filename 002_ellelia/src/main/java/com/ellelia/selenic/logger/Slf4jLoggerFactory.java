/*
 * Exposes SLF4J's static logger lookup through the ILoggerFactory interface, shared as a single
 * instance.
 */
package com.ellelia.selenic.logger;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public final class Slf4jLoggerFactory implements ILoggerFactory {

    private Slf4jLoggerFactory() {
    }

    @Override
    public Logger getLogger(String name) {
        return org.slf4j.LoggerFactory.getLogger(name);
    }

    /**
     * Returns {@link Slf4jLoggerFactory} singleton instance.
     */
    public static Slf4jLoggerFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance call, so class initialization creates
     * the instance lazily and only once.
     */
    private static final class SingletonHolder {

        private static Slf4jLoggerFactory INSTANCE = new Slf4jLoggerFactory();
    }

}
