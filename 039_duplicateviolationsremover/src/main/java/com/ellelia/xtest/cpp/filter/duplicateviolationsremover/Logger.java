package com.ellelia.xtest.cpp.filter.duplicateviolationsremover;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds the single logger shared by this package; it cannot be instantiated.
 */
public final class Logger {

   public static ParasoftLogger getLogger() {
      return _LOGGER;
   }

   private Logger() {
      // Nothing to do.
   }

// Constants:

   private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
