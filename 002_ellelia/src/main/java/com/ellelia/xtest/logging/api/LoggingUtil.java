package com.ellelia.xtest.logging.api;

import com.ellelia.xtest.logging.internal.LoggingStorageUtil;

import java.io.File;
import java.util.Properties;

/**
 * Locations used by the logging: local storage directory and log files directory.
 */
public final class LoggingUtil
{
  private LoggingUtil()
  {}

  /**
   * @return the directory holding the log files of this session, or <code>null</code> when the
   *         current logging does not write files
   */
  public static File getLogsDir()
  {
    ILoggerHandlerFactory factory = ParasoftLogger.getCurrentFactory();
    // With a user configuration the log files may be anywhere, so no directory is known.
    if( ( factory instanceof IReconfigurableFactory ) && !( (IReconfigurableFactory)factory ).isCustomConfigured() ) {
      // Only a reconfigurable factory knows its log directory. Any other factory, such as the
      // dummy one, yields null.
      return ( (IReconfigurableFactory)factory ).getLogDir();
    }
    return null;
  }

  /**
   * @param props preferences which may hold the local storage location
   * @return the local storage directory
   */
  public static File getLocalStorageDir( Properties props )
  {
    // Resolution order is the preference, then the system property, then the default directory
    // under the user home.
    return LoggingStorageUtil.getLocalStorageDir( props );
  }
}
