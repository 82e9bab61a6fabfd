/*
 * Shared logger instance for the precondition rule classes in this package.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);
}
