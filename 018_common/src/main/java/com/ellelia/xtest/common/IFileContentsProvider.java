package com.ellelia.xtest.common;

import java.io.InputStream;

/**
 * Gives the contents of a file and the character set they are written in.
 */
public interface IFileContentsProvider {

  /**
   * @return the contents of the file
   * @throws Exception If any problem occurs while retrieving the file.
   */
  InputStream getContents() throws Exception;

  /**
   * @return the character set of the contents, <code>null</code> for the default one
   * @throws Exception If any problem occurs while retrieving the file.
   */
  String getCharset() throws Exception;
}
