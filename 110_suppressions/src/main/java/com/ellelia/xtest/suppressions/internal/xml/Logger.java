package com.ellelia.xtest.suppressions.internal.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Class that holds static instance to ParasoftLogger.
 */
final class Logger
{

  //////////////////////////
  // Public static accessor

  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  ///////////////////////////////
  // Disable default constructor

  private Logger()
  {
  }

  /**
   * One logger is created when the class loads and shared by every caller in this package.
   */
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
