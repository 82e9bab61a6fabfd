package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * A wrapper class for the package's {@link ParasoftLogger} instance. It allows the logger to be referenced in
 * <b>static initializers</b>.
 */
final class Logger
{
  /**
   * Not instantiable; use the static getLogger.
   */
  private Logger()
  {
  }

  /**
   * Get the <code>ParasoftLogger</code> instance.
   */
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  /**
   * Set in a static block so other static initializers in the package can use it.
   */
  private static final ParasoftLogger _LOGGER;
  static {
    _LOGGER = ParasoftLogger.getLogger( Logger.class );
  }
}
