package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides the logger shared by this package.
 */
final class Logger
{
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  /**
   * Created once when the class loads and shared by every caller of getLogger in this package.
   */
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  private Logger()
  { /* disables instantiation */ }
}
