/*
 * Holds localized strings; the static block fills FileInScopeAnalyzer_NAME through initMessages
 * when the class loads.
 */
package com.ellelia.xtest.cpp.integration.desktop;

import com.ellelia.xtest.cpp.util.nls.NLS;

public final class Messages extends NLS {

  public static String FileInScopeAnalyzer_NAME;

  static {
    initMessages( Messages.class );
  }


  private Messages() {}

}
