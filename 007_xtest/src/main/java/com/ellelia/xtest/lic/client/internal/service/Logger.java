package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds the single package-wide logger instance.
 */
final class Logger
{
  private Logger() {}
  
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
