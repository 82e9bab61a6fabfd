/*
 * Holds the texts that the matchers report on a failed match; the static block hands
 * Messages.class to NLS.initMessages when the class is first initialised. EXACT, ENUM and DATE are
 * formatted with one argument, while BOOLEAN and INTEGER are returned unchanged.
 */
package com.ellelia.xtest.common.localsettings.matchers;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages of settings matchers.
 * 
 */
final class Messages extends NLS {
  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {}

  public static String BOOLEAN_EXPECTED_MSG;
  public static String INTEGER_EXPECTED_MSG;
  public static String EXACT_VALUE_EXPECTED_MSG;
  public static String ENUM_EXPECTED_MSG;
  public static String DATE_EXPECTED_MSG;
}
