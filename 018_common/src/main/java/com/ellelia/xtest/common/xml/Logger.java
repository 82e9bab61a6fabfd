/*
 * Holds one logger created for this class, which the package's classes reach through getLogger.
 */
package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for this package.
 */
final class Logger
{
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
  private Logger() {}
}
