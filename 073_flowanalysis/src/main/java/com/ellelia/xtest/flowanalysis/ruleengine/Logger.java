/*
 * Holds one logger for this package, created for this class.
 */
package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {
    //doing nothing
  }

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);
}
