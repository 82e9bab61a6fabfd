package com.ellelia.xtest.configuration;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides access to a common component logger.
 */
final class Logger
{
  //////////////////////////////////////////////////////////////////////////////
  // Program interface
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Access to the component logger.
   * @return The component logger.
   */
  public static ParasoftLogger getLogger()
  {
    // One shared instance created at class initialization; the class is package-private, so only
    // this package logs through it.
    return LOGGER;
  }
  //////////////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////////////////
  // Private definitions
  //////////////////////////////////////////////////////////////////////////////

  private Logger()
  {
    // Prevent instance creation.
  }

  /** The component logger. */
  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( Logger.class );
  //////////////////////////////////////////////////////////////////////////////

} // end of class Logger
