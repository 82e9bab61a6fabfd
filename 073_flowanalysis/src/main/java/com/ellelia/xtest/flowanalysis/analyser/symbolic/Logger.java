/*
 * Holds a single static logger, named after this class, that code in this package, such as the
 * one-element simulator, writes to.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {}

  //////////////////////////////////////////////////////////////////////////// 
  // Definitions.                                                             
  
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
  
}
