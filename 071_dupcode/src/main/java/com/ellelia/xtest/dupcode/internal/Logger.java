/*
 * Gives code in this package one shared ParasoftLogger, created when the class loads and returned
 * by a static getter.
 */
package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
