/*
 * Localised strings for the rules utilities; NLS.initMessages fills the public static fields when
 * the class is first used, and URules_ERROR is applied as a format taking one argument, the
 * exception message.
 */
package com.ellelia.xtest.cpp.util.rules;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * String constants (NLS) for rules package<br>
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
  
  public static String URules_UPDATING_RULES;
  public static String URules_DTP_RULEMAP_PROBLEM;
  
  public static String URules_ERROR;
}
