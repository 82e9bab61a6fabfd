/*
 * Declares the public message fields for the scope computer; the static block passes this class to
 * NLS.initMessages at load.
 */
package com.ellelia.xtest.cpp.scope.googletest;

import com.ellelia.xtest.cpp.util.nls.NLS;

public final class Messages extends NLS {

  public static String GoogleTestScopeComputer_NOT_LICENSED;
  public static String GoogleTestScopeComputer_NON_EXISTING_XML_FILE;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {

  }

}
