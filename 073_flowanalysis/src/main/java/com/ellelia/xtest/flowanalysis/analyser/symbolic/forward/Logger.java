/*
 * Gives this package one shared logger, created when the class loads and reached through the
 * static INSTANCE field.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  private Logger()
  {
  }

//////////////////////////////////////////////////////////////////////
// Constants and Fields
//////////////////////////////////////////////////////////////////////

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
