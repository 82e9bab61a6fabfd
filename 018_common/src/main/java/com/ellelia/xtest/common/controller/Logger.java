/*
 * Holds one logger, created once at class load, that this package's classes share through
 * getLogger.
 */
package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger(){}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
