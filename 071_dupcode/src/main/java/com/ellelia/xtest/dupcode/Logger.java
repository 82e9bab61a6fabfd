/*
 * Gives the duplicate-code package one shared logger, created when this class is initialized and
 * returned by getLogger.
 */
package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
   public static ParasoftLogger getLogger() {
      return _LOGGER;
   }

   //**************************************************************************
   // Private section
   //**************************************************************************

   private Logger() { }

   /**
    * Named after this helper class rather than after the calling class.
    */
   private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
