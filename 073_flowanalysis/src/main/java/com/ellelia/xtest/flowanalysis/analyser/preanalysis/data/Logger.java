/*
 * Provides one shared static logger for this package; the private constructor stops instantiation.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);

  private Logger() {
  }

}
