/*
 * Holds localised strings for setup results; the static block passes the class to NLS.initMessages
 * on first use, and the two public fields, never assigned here, take their values from that call.
 */
package com.ellelia.xtest.cpp.util.results;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * String constants (NLS) for Results module.<br>
 */
public class Messages extends NLS
{
  /*-------------------------------------------------------------------------*/
  
  private Messages(){}
  
  /*-------------------------------------------------------------------------*/
  
  // NLS STRING_LITERALS ///////////////////////////////////////////////////////
  static
  {
    NLS.initMessages( Messages.class );
  }

  public static String NotLicensedSetupResult_MESSAGE;
  
  public static String NotLicensedSetupResult_TYPE;
}
