package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holder of the logger for this package.
 */
final class Logger
{

  /**
   * @return the logger for this package
   */
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }
  
  /**
   * One logger serves the whole package, keyed to this holder class.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
  /**
   * Static holder only; no instances are made.
   */
  private Logger() {}
}
