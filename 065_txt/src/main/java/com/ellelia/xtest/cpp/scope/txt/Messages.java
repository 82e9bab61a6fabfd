/*
 * Declares the message keys used by TxtFileReader as static String fields and passes the class to
 * initMessages once, at class load.
 */
package com.ellelia.xtest.cpp.scope.txt;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS
{
  public static String TxtFileReader_COLLECTING_BUILD_DATA_FROM;
  public static String TxtFileReader_ERROR_WHILE_READING_BUILD_DATA;
  public static String TxtFileReader_NON_EXISTING_TXT_FILE;

  static {
    initMessages( Messages.class );
  }

  private Messages() {}
}
