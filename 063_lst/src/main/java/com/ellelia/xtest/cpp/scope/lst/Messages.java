/*
 * Holds the localized message strings, which NLS fills in by field name when the class loads;
 * LstFileReader formats them with getFormatted.
 */
package com.ellelia.xtest.cpp.scope.lst;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS
{
  public static String LstFileReader_COLLECTING_BUILD_DATA_FROM;
  public static String LstFileReader_NON_EXISTING_LST_FILE;

  static { initMessages( Messages.class ); }

  private Messages() {}
  
}
