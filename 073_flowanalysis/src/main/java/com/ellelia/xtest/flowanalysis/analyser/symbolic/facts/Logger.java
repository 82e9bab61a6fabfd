/*
 * Holds the one logger shared by this package's classes.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {
  }

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
