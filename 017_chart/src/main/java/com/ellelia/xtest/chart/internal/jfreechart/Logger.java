package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Convenience wrapper for a logger.
 */
final class Logger
{
  /**
   * Get the wrapped logger.
   * @return The logger.
   */
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  /**
   * Private constructor; only the static accessor is used.
   */
  private Logger()
  {
  }

  /**
   * One shared logger created at class load for the whole package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
