/*
 * Static string constants for the coverage analyzer's console and log messages. The fields have no
 * initializers, so their values come only from NLS.initMessages in the static block, which runs
 * when the class is first used.
 */
package com.ellelia.xtest.cpp.coverageanalyzer;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {
  static{
    NLS.initMessages( Messages.class );
  }

  /**
   * Private, so the class serves only as a holder of static fields.
   */
  private Messages(){
  }
  
  /**
   * The fields are public and not final, so code elsewhere could reassign them and change the text
   * for every later caller.
   */
  public static String ANALYZER_NAME;
  public static String READING_FILE;
  public static String READING_SKIPPED;
  public static String READING_FAILED;
  public static String READING_WARNING;
  public static String REDING_FINISHED_WITH_WARNINGS;
  
  public static String COLLECTING_COVERAGE_DATA;
  public static String REPORTING_DYNAMIC_LINE_COVERAGE_FILE;
  public static String REPORTING_DYNAMIC_LINE_COVERAGE_TEST;
  public static String REPORTING_DYNAMIC_DECISION_COVERAGE_FILE;
  public static String REPORTING_DYNAMIC_DECISION_COVERAGE_TEST;
  
  public static String ATTACHING_COVERAGE_ANALYZER;
  /**
   * DefaultCoverageAnalyzer formats this with the analyzer name as its argument.
   */
  public static String NOT_LICENSED;

  public static String PROCESSING_LINE_COVERAGE_INFORMATION;
  
  public static String PROCESSING_STATIC_COVERAGE_DATA;
  public static String STARTING_APPENDING_FILES_MSG;
  public static String APPENDING_FILE_MSG;
  public static String APPENDING_FILES_FAILED_MSG;

  public static String COVERAGE_PROBLEMS;
  public static String READING_STATIC_COVERAGE_FAILED_SETUP_PROBLEM;
  public static String READING_STATIC_COVERAGE_NON_EXISTING_FILES_WARNING;
  public static String READING_STATIC_COVERAGE_NON_EXISTING_FILES_SETUP_PROBLEM_CATEGORY;
  public static String READING_STATIC_COVERAGE_NON_EXISTING_FILES_PREFIX;
  public static String READING_STATIC_COVERAGE_NON_EXISTING_FILES_SUFFIX;
  public static String READING_STATIC_COVERAGE_NON_EXISTING_FILES_LIST_OF_PATHS;

  public static String READING_DYNAMIC_COVERAGE_FAILED_SETUP_PROBLEM;
  public static String READING_DYNAMIC_COVERAGE_WARNING_SETUP_PROBLEM;
  public static String READING_DYNAMIC_COVERAGE_REPEATED_WARNING_SETUP_PROBLEM;
  public static String READING_WARNING_REPEATED;

  public static String READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_CONSOLE;
  public static String READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_SETUP_PROBLEM;
  public static String READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_INFO;
  public static String READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_FULL_LIST_IN_FILE;
  public static String READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_SETUP_PROBLEM_CATEGORY;
}
