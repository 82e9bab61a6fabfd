package com.ellelia.xtest.common.api.console;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * An abstract output stream destinations for logging messages
 */
public interface IStreamConsole extends IConsole
{

  /**
   * Tags where a message came from, so an implementation can, for example, show stderr output
   * differently from stdout.
   */
  enum Origin
  {
    STDIN, STDOUT, STDERR, OTHER
  }

  /**
   * Prints message as a single line to the console.
   * 
   * @param message message to print
   * @param origin origin where the message is coming from
   * @param severity associated with the message
   */
  void write( String message, Origin origin, MessageSeverity severity );


  /**
   * Writes message as a single line to the console.
   * 
   * @param message message to print
   * @param origin origin where the message is coming from
   * @param severity associated with the message
   */
  void writeln( String message, Origin origin, MessageSeverity severity );
}
