package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides logging services to the SVN command classes.
 */
final class Logger {

  static ParasoftLogger getLogger(){
    return _LOGGER;
  }

  /**
   * One shared logger for the package, created once when the class loads.
   */
  static private final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
  
  private Logger() {}
}
