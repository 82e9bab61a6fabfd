package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.logging.api.ParasoftLogger;

//--------------------------------------------------------------
// Holds the static logger used by this package.
//--------------------------------------------------------------
final class Logger {

   /**
    * Static holder only; the one logger is shared by every class in this package.
    */
   private Logger() {/* do nothing */}

   private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

   /**
    * @return the logger
    */
   static ParasoftLogger getLogger() {
      return _LOGGER;
   }
}
