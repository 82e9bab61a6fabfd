/*
 * Holds the localized texts used by CoverageScopeComputer. The private constructor keeps it from
 * being instantiated.
 */
package com.ellelia.xtest.cpp.scope.coverage;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Localized strings of the coverage scope package.
 * 
 */
public class Messages extends NLS {

  static {
    // None of the public fields is assigned in this class. initMessages runs in the static
    // initializer, so it finishes before any field is first read through Messages.
    NLS.initMessages( Messages.class );
  }

  private Messages() {
    // prevent from the outside create instances
  }

  public static String CoverageScopeComputer_COLLECTING_COVERAGE_DATA_FROM;

  public static String CoverageScopeComputer_FAILED_TO_COLLECT_COVERAGE_DATA_FROM;

  public static String CoverageScopeComputer_FAILED_TO_COLLECT_COVERAGE_DATA_SETUP_PROBLEM;

  public static String CoverageScopeComputer_NOT_LICENSED;

  public static String CoverageScopeComputer_NON_EXISTING_COVERAGE_FILE;

  public static String CoverageScopeComputer_NON_EXISTING_STATIC_COVERAGE_DIRECTORY;

  public static String CoverageScopeComputer_NON_EXISTING_STATIC_COVERAGE_FILES;

  public static String CoverageScopeComputer_COVERAGE_PROBLEMS;
  
  /**
   * Used as a format whose single argument is the problem text, before the text is printed at high
   * severity.
   */
  public static String CONSOLE_WARNING;

}
