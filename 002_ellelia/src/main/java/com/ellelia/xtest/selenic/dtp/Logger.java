/*
 * Holds one shared slf4j logger, created once at class load, for this package's classes.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {

  private final static org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

  // Prevent instance creation
  private Logger() {
  }

  public static org.slf4j.Logger getLogger() {
    return _LOGGER;
  }

}
