/*
 * Holds the message texts of the solution scope computer as public static fields, which the static
 * initializer passes to initMessages when the class is first used; callers format them through
 * getFormatted.
 */
package com.ellelia.xtest.cpp.scope.sln;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

  private Messages() {}

  public static String SlnScopeComputer_COLLECTING_BUILD_DATA_FROM;
  public static String SlnScopeComputer_PROJECT_IS_EXCLUDED_FROM_BUILD;
  public static String SlnScopeComputer_INVALID_SOLUTION_CONFIGURATION;
  public static String SlnScopeComputer_NON_EXISITNG_SOLUTION_FILE;
  
  static {
    initMessages( Messages.class );
  }
}
