/*
 * Keeps coverage names and short names as static strings, filled by NLS.initMessages when the
 * class first loads. The private constructor stops instantiation.
 */
package com.ellelia.xtest.coverage.factories;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String LINE_COVERAGE_NAME;
  public static String BRANCH_COVERAGE_NAME;
  public static String LINE_COVERAGE_SHORT_NAME;
  public static String BRANCH_COVERAGE_SHORT_NAME;
  public static String LINE_COVERABLE_ELEMENTS_NAME;
  public static String DECISION_COVERABLE_ELEMENTS_NAME;

  static {
    // Runs once at class initialization, so the strings are set before code outside this class
    // reads them.
    NLS.initMessages( Messages.class );
  }

  private Messages() {}
}
