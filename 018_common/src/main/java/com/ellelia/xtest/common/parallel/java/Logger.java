/*
 * Holds one logger, created once, for the classes of this package.
 */
package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logs messages.
 */
final class Logger {

   static ParasoftLogger getLogger() {
      return _LOGGER;
   }

   private Logger() {
      // no instances
   }

   private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
