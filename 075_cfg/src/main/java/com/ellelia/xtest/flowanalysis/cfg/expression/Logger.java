/*
 * Holds one shared logger for this package. The private constructor blocks instances.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

   private Logger() {}

   public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
