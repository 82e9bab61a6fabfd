/*
 * Holds a single shared logger for this package, returned by a static accessor.
 */
package com.ellelia.xtest.cpp.scope.adjuster.cu;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger
{
  private Logger() {}

  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
