package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.console.IConsole;

/**
 * Console with shortcut writers for info, warning and error messages.
 */
public interface ILeveledConsole extends IConsole
{

  /**
   * Writes a message in 'info' level
   * 
   * @param sMessage message
   */
  void info( String sMessage );

  /**
   * Writes a message in 'warning' level
   * 
   * @param sMessage message
   */
  void warn( String sMessage );

  /**
   * Writes a message in 'error' level
   * 
   * @param sMessage message
   */
  void error( String sMessage );
}
