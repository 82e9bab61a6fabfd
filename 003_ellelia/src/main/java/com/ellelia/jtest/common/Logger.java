/*
 * Holds a single logger, named after this package, that classes in the package share.
 */
package com.ellelia.jtest.common;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class.getPackage().getName() );
}
