package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

import java.io.File;

/**
 * Console whose messages can carry a navigable link to a file.
 */
public interface ILinkedConsole extends IConsole
{

  /**
   * Writes the message prefixed with given severity string and using given severity color.
   * 
   * @param sMessage - message which will be written
   * @param file - file which will be set for link navigation
   * @param severity - severity for message which will be written
   */
  void writeFilelink( String sMessage, File file, MessageSeverity severity );

}
