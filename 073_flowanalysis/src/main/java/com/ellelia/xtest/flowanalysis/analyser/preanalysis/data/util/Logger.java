/*
 * Holds the package's shared logger, which the identifier comparator uses for debug messages.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);
}
