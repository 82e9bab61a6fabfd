package com.ellelia.xtest.cpp.integration.unittesting.analyzer;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * NLS messages of the unit testing analyzer.
 */
public final class Messages extends NLS {

  static {
    // Fills the public static message fields below when the class first loads.
    initMessages( Messages.class );
  }

  private Messages() {}

  public static String UnitTestingAnalyzer_NAME;
  public static String UnitTestingAnalyzer_READING;
  /**
   * Format string taking the analyzer name as its one argument.
   */
  public static String UnitTestingAnalyzer_NOT_LICENSED;
}
