/*
 * Localised text used by the decorator, such as the global context id and name, set up by
 * initMessages when the class first loads.
 */
package com.ellelia.xtest.cpp.filter.violationmessagedecorator;

import com.ellelia.xtest.cpp.util.nls.NLS;

public final class Messages extends NLS {

  public static String GLOBAL_CTX_ID;
  public static String GLOBAL_CTX_NAME;
  public static String WARN_INCORRECT_PATTERN_EMPTY;
  public static String WARN_INCORRECT_PATTERN_NO_ORIG_MSG;

  static {
    initMessages( Messages.class );
  }

  private Messages() {}
}
