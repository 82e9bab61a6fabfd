/*
 * Holds a single package-wide logger, created at class load and returned by getLogger.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

   private Logger() {}

   static ParasoftLogger getLogger() {
      return _LOGGER;
   }

   private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
