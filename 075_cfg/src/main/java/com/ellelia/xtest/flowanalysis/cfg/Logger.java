/*
 * Offers one static ParasoftLogger created for this class; the private constructor prevents
 * instances.
 */
package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final public class Logger {

  private Logger()
    {}
  
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
