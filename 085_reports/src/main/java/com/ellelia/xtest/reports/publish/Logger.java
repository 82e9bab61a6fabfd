/*
 * Holds one logger for the publish package, created once at class load and returned by getLogger.
 */
package com.ellelia.xtest.reports.publish;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
   public static ParasoftLogger getLogger() {
      return _LOGGER;
   }

   private Logger() {
      // prevents instantiation
   }

   private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
