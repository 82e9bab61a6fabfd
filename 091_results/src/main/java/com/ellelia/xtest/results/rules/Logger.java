/*
 * Gives this package one shared ParasoftLogger, created once when the class loads; the class
 * cannot be instantiated.
 */
package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  private Logger()
  {
    super();
  }
}
