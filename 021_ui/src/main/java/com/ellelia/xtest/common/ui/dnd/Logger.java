package com.ellelia.xtest.common.ui.dnd;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger utility.
 */
final class Logger {
  
  /**
   * Returns logger instance.
   */
  public static ParasoftLogger getLogger() {
    // One static logger is shared by every class in this package.
    return _LOGGER;
  }
  
  
  /**
   * Constructor for utility class - cannot be instantiated.
   */
  private Logger() {
    // This is a static utility class and is never instantiated.
    super();
  }

  
  // INSTANCE DATA MEMBERS
  
  /**
   * Logger instance.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
}
