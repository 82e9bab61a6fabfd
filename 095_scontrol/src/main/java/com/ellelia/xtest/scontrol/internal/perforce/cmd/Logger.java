/*
 * Holds one shared logger for this package; the private constructor blocks instantiation, so
 * callers use the static accessor.
 */
package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  private Logger() {
  }

  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
