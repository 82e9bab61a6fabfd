/*
 * Holds one logger for the classes of this package; the private constructor stops the class from
 * being instantiated.
 */
package com.ellelia.xtest.scontrol.internal.serena.api9;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  //////////////////////
  // Fields

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );


  //////////////////////
  // Methods

  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }


  private Logger()
  {
    //
  }
}
