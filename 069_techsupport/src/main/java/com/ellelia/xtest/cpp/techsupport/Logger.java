/*
 * Holds one logger shared by this package and reached through getLogger. The private constructor
 * stops anyone from creating instances.
 */
package com.ellelia.xtest.cpp.techsupport;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}
}
