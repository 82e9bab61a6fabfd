/*
 * Holds one package-private logger created for this class and hands it to the other classes in
 * this package.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Private logger for package rule.
 */
class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
