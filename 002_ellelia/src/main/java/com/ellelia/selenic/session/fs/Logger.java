/*
 * Holds one SLF4J logger, created when the class loads, for the failure messages of this package's
 * writer tasks.
 */
package com.ellelia.selenic.session.fs;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {

  private static final org.slf4j.Logger _LOGGER;

  static {
    _LOGGER = LoggerFactory.getLogger(Logger.class);
  }

  private Logger() {

  }

  public static org.slf4j.Logger getLogger() {
    return _LOGGER;
  }

}
