package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Utility class used to obtain appropriate Logger.
 */
final class Logger {
   /** Prevent creating instance of this class */
   private Logger() {}

   /**
    * Returns the single logger shared by every class in this package; it is created once when the
    * class loads.
    */
   static ParasoftLogger getLogger() {
      return _LOGGER;
   }

   private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
