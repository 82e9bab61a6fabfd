/*
 * Gives classes of this package one shared logger created for this class.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  static ParasoftLogger getLogger() {
    return INSTANCE;
  }

  private Logger()
  {}
  
  static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
