/*
 * Gives this package-private package one shared logger, created once and reached only through the
 * static accessor; the private constructor prevents instances.
 */
package com.ellelia.xtest.repository.impl.jcs;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  ///////////////////////////////////////////////////////////////////////////////////
  // Members
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  ///////////////////////////////////////////////////////////////////////////////////
  // Public API

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // no instances
  }

}
