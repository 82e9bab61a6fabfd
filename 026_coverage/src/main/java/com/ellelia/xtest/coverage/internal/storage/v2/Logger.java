/*
 * Holds one logger for this package, created when the class initializes; the class cannot be
 * instantiated.
 */
package com.ellelia.xtest.coverage.internal.storage.v2;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
    super();
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
