/*
 * Holds the one logger shared by this package, created from this class.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

   private Logger() {}

   public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);

}
