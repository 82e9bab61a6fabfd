package com.ellelia.xtest.common.api.console;

/**
 * Provides handling for {@link IConsole}.
 */
public interface IConsoleHandler
{

  /**
   * Establishes a console where output can get redirected to control the console where output is printed to. 
   * @param console - console where verbose output will be sent by default
   */
  void setConsole( IConsole console );

  /**
   * Used to uniformly display the output using abstract logging system {@link IConsole}. Output goes to console
   * specified by {@link #setConsole(IConsole)} method.
   */
  IConsole getConsole();

}
