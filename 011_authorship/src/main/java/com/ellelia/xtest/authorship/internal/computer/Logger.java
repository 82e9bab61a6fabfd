package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * {@link ParasoftLogger} for this bundle.
 */
final class Logger 
{
  //---------------------------------------------------------------------------
  // Main
  //---------------------------------------------------------------------------

  /**
   * Returns {@link ParasoftLogger} for this bundle.
   */
  static ParasoftLogger getLogger()
  {
    // The instance is created once when the class loads and shared by the whole bundle.
    return _LOGGER;
  }
  
  /**
   * Don't instantiate this class.
   */
  private Logger()
  {
  }
  
  /** Bundle logger. */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
