/*
 * Holds one shared logger for this package, which classes reach through Logger.getLogger().
 */
package com.ellelia.xtest.cpp.reporter.csv;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final public class Logger
{
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger()
  {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
