/*
 * Gives this package one shared logger, created once when the class loads and returned by every
 * getLogger call.
 */
package com.ellelia.xtest.reports.internal.mail;

final class Logger {

  public static com.ellelia.xtest.logging.api.ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final com.ellelia.xtest.logging.api.ParasoftLogger _LOGGER = com.ellelia.xtest.logging.api.ParasoftLogger.getLogger(Logger.class);

  private Logger() {
  }
}
