/*
 * Gives the package's command classes one shared ParasoftLogger, reached through the static
 * getLogger() accessor.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * 
 *         Private logger for command classes
 * 
 */
final class Logger
{

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  /**
   * Private so no instances are made; callers only use the static accessor.
   */
  private Logger()
  {
  }
}
