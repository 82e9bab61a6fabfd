/*
 * Holds the BDF reader's message strings as public static fields, which the static initializer
 * passes to NLS.initMessages once when the class loads; the private constructor blocks instances.
 */
package com.ellelia.xtest.cpp.scope.bdf;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Messages for the BDF reader.
 */
@SuppressWarnings("nls")
public class Messages extends NLS
{
  //-----------------------------------------------------------------------------

  public static String BdfFileReader_COLLECTING_BUILD_DATA_FROM;
  public static String BdfFileReader_NON_EGISTING_BDF_FILE;
  
  //-----------------------------------------------------------------------------

  static
  {
    NLS.initMessages( Messages.class );
  }

  private Messages()
  {
    // prevent instantiation
  }

}
