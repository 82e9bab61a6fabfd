package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.common.logging.EnhancedLogger;

/**
 * Defines a logger for the flow analysis api
 */
/*package*/final class Logger
{
   private Logger()
   {
      // sole explicit constructor
   }

   // PACKAGE

   /**
    * The logger used by this package.
    */
   static final EnhancedLogger INSTANCE = new EnhancedLogger( Logger.class );
}
