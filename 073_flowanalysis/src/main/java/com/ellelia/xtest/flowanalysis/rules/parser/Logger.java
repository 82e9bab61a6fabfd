/*
 * Holds a single logger for the parser package, created when the class loads; the private
 * constructor keeps the class from being instantiated.
 */
package com.ellelia.xtest.flowanalysis.rules.parser;

import com.ellelia.xtest.logging.api.ParasoftLogger;

class Logger
{
  private Logger()
  {}

  public static final ParasoftLogger    INSTANCE    = ParasoftLogger.getLogger(Logger.class);

  static ParasoftLogger getLogger() {
    return INSTANCE;
  }
}
