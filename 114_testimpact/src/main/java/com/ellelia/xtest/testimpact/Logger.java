package com.ellelia.xtest.testimpact;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds the one shared logger for this package; not instantiable.
 */
final class Logger {

   /**
    * Returns the same logger instance on every call.
    */
   static ParasoftLogger getLogger() {
      return _LOGGER;
   }


   /**
    * Prevents class instantiation.
    */
   private Logger() {
      // nothing to do
   }

   // Member data
   //=================

   private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
