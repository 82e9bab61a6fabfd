/*
 * Log listener that writes each message at HIGH severity to the console the handler returns at
 * that moment, so console changes on the handler take effect immediately.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsoleHandler;

public class OidcLogEventListener extends AbstractOidcLogEventListener {

  IConsoleHandler _consoleHandler;

  public OidcLogEventListener( IConsoleHandler consoleHandler ){
    _consoleHandler = consoleHandler;
  }

  @Override
  protected void logToConsole( String message ){
    OidcUtil.writeOnConsole( _consoleHandler.getConsole(), message, MessageSeverity.HIGH );

  }

}
