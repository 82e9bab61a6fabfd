package com.ellelia.xtest.flowanalysis.precondition.io.output;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds the single logger used by this package.
 */
final class Logger {

   private Logger() {
      // prevent instantiation
   }

   public final static ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
