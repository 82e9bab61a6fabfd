/*
 * The static block has NLS.initMessages fill the public String fields the first time the class is
 * initialized, before any field is read.
 */
package com.ellelia.xtest.cpp.util.license;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS{

  static{
    NLS.initMessages( Messages.class );
  }

  private Messages(){
    // deny
  }

  public static String URuleLicense_RULE_LICENSE_SETUP_PROBLEM;
  public static String URuleLicense_RULE_LICENSE_SETUP_PROBLEM_TYPE;
}
