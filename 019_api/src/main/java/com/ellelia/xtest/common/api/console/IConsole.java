package com.ellelia.xtest.common.api.console;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * An abstract output console for logging messages.
 * 
 * @see EmptyConsole
 */
public interface IConsole
{

  /**
   * Prints message as a single line to the console.
   * 
   * @param message message to print
   */
  void write( String message, MessageSeverity severity );

  /**
   * Writes message as a single line to the console.
   */
  void writeln( String message, MessageSeverity severity );

  /**
   * Writes message as a single line to the console.
   */
  void writeln( String message );

  /**
   * Clears console's output panel and caret position.
   */
  public void clear();

  /**
   * After console has completed it's output, this method is to be called.
   */
  void done();

  /**
   * Prints separator in the console stream with given severity.
   */
  void separator( MessageSeverity severity );

  /**
   * Prints separator in the console stream.
   */
  void separator();

}
