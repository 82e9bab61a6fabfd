/*
 * Keeps one package-wide EnhancedLogger, built for this class, and hands it out, or the logger it
 * returns, through static getters; no instances are created.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule;

import com.ellelia.xtest.common.logging.EnhancedLogger;
import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {
  }

  static ParasoftLogger getParasoftLogger() {
    return INSTANCE.getParasoftLogger();
  }

  static EnhancedLogger getLogger() {
    return INSTANCE;
  }

  static final EnhancedLogger INSTANCE = new EnhancedLogger(Logger.class);

}
