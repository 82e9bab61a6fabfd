/*
 * Holds one ParasoftLogger for this package and hands it out through a static getter; the class
 * cannot be instantiated.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Source Control Logger
 *
 */
final class Logger {
   private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

   private Logger() {
   }

   static ParasoftLogger getLogger() {
      return _LOGGER;
   }

}
