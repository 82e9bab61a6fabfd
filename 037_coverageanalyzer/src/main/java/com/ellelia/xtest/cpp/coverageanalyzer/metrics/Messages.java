/*
 * Message strings stored as static fields and filled in once by NLS.initMessages when the class
 * loads.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * NLS support
 */
public class Messages extends NLS {
  
  public static String MISSING_OR_INVALID_STATIC_COVERAGE_DATA;
  public static String CONSOLE_WARNING;
  public static String COVERAGE_PROBLEMS;
  public static String CORRUPTED_RECORD_NON_INITIALIZED_STATIC_DATA_ID;

  public static String COVERAGE_ANALYSIS;
  
  static {
    NLS.initMessages(Messages.class);
  }
  /**
   * Only the static fields are used, so no instances are created.
   */
  private Messages() {}
}
