/*
 * Gives the encoding package one shared logger, created once at class load and returned unchanged.
 */
package com.ellelia.xtest.common.encoding;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * For internal use only.
 */
final class Logger
{
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }
  
  private Logger()
  {
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
