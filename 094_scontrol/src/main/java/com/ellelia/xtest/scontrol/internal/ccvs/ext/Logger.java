package com.ellelia.xtest.scontrol.internal.ccvs.ext;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for CVS EXT connection.
 */
final class Logger {
  /**
   * One shared instance serves the whole package.
   */
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  /**
   * Gets the singleton logger.
   * @return a logger
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
  }
}
