package com.ellelia.xtest.cpp.scopeanalyzer;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Messages of the scope analyzer.
 */
public class Messages extends NLS {

  public static String Default_Scope_Analyzer_ANALYZER_NAME;
  public static String SCOPE_ANALYSIS_START;
  public static String SCOPE_ANALYSIS_FINISH;
  public static String Default_Scope_Analyzer_TESTABLE;
  public static String Default_Scope_Analyzer_LOCATION;
  public static String Default_Scope_Analyzer_PROJECT_ID;
  public static String Default_Scope_Analyzer_PROJECT_NAME;
  public static String Default_Scope_Analyzer_PROJECT_PATH;
  public static String Default_Scope_Analyzer_PROJECT_TESTABLE_PATH;
  public static String Default_Scope_Analyzer_PROJECT_LOCATION;
  public static String Default_Scope_Analyzer_UNKNOWN_PROJECT;
  public static String Default_Scope_Analyzer_ATTRIBUTES;

  private Messages() {}

  static {
    initMessages( Messages.class );
  }
}
