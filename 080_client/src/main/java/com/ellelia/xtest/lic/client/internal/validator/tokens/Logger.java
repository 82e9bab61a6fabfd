/*
 * Holds one shared ParasoftLogger that the token classes in this package use for logging.
 */
package com.ellelia.xtest.lic.client.internal.validator.tokens;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {}
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
}
