package com.ellelia.xtest.logging.log4j;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates the output stream of a {@link ParasoftFileAppender}, which may compress or encrypt the
 * log in its own way.
 */
public interface IEncodeProvider
{
  /**
   * @param sFileName name of the log file
   * @param bAppend <code>true</code> to add to the end of an existing file
   * @return the stream writing the log file, or <code>null</code> to write a plain file
   * @throws IOException when the file cannot be opened
   */
  OutputStream createOutputStream( String sFileName, boolean bAppend ) throws IOException;
}
