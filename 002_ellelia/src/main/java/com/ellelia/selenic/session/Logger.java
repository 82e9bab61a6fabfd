/*
 * Gives the session package one shared SLF4J logger, created once from the project's
 * LoggerFactory.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.logger.LoggerFactory;

public class Logger {

  private static final org.slf4j.Logger _LOGGER = LoggerFactory.getLogger(Logger.class);

  private Logger() {
  }

  public static org.slf4j.Logger getLogger() {
    return _LOGGER;
  }

}
