/*
 * Holds the shared logger for this package, created once and returned by the static accessor.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
   public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);

   private Logger() {}

   static ParasoftLogger getParasoftLogger() {
      return INSTANCE;
   }
}
