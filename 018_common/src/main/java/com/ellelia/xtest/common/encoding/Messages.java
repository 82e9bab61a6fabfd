/*
 * Declares message strings that FileEncodingHelper formats into console warnings; the static block
 * passes this class to NLS.initMessages on load.
 */
package com.ellelia.xtest.common.encoding;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  public static String FileEncodingHelper_MissingUserEncoding;
  public static String FileEncodingHelper_MissingAutoLanguage;
  public static String FileEncodingHelper_WrongAutoLanguage;  
  
  static {
    NLS.initMessages( Messages.class );
  }

  private Messages()
  {
  }
}
