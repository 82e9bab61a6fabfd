package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.console.IConsole;

import java.io.InputStream;

/**
 * Console that can also be brought to front, read back as text, and read from as an input stream.
 */
public interface IExtendedConsole extends IConsole
{

  /**
   * Show and activate appropriate console GUI element. If the console is not in display context,
   * the method has no effect.
   */
  void activate();

  /**
   * Gets the text contents of the console.
   * 
   * @return the console contents
   */
  String getContents();

  /**
   * Gets an input stream for the console.
   * 
   * @return input stream object
   */
  InputStream getConsoleInputStream();
}
