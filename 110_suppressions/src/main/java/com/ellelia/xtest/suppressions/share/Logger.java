/*
 * Holds one logger, created when this class is first initialized, which the suppression classes of
 * this package fetch through getLogger to report warnings and errors.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger{

  static ParasoftLogger getLogger(){
    return _LOGGER;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private members
  ///////////////////////////////////////////////////////////////////////////

  private Logger(){/* nothing */}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
