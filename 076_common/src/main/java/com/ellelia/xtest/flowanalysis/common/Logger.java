/*
 * Holds one shared logger for this package; the private constructor forbids instances.
 */
package com.ellelia.xtest.flowanalysis.common;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  private Logger() {
  }

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);
}
