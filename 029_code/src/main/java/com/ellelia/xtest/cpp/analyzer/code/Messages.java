/*
 * Holds the package's message texts as public static String fields, which the static block passes
 * to NLS.initMessages so they are set from a resource bundle when the class is first loaded.
 */
package com.ellelia.xtest.cpp.analyzer.code;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

  /**
   * Reading any of these fields from outside first triggers class initialization, so the static
   * block has already run by then.
   */
  public static String SourceAnalyzer_CHECKING;
  public static String SourceAnalyzer_STARTING_CODE_ANALYSIS;
  public static String SourceAnalyzer_CODE_ANALYSIS_DONE;
  public static String SourceAnalyzer_UNEXPECTED_ERROR_OCCURED;
  public static String SourceAnalyzer_ERROR_UNEXPECTED_PROBLEM_OCCURED_DURING_CA;
  public static String SourceAnalyzer_ERROR_UNEXPECTED_PROBLEM_OCCURED_WHEN_CHECKING;
  public static String SourceAnalyzer_COMPILER_NOT_CONFIGURED_FOR;
  public static String SourceAnalyzer_CODE_ANALYSIS;
  public static String SourceAnalyzer_ANALYZER_NAME;
  public static String ERROR;
  public static String WARNING;
  public static String INFO;
  public static String SourceAnalyzer_CODE_ANALYSIS_UP_TO_DATE;
  public static String SourceAnalyzer_TIMEOUT_DETECTED;
  public static String SourceAnalyzer_TIMEOUT_DETAILS;
  public static String SourceAnalyzer_TIMEOUT_RULES;
  public static String SourceAnalyzer_TIMEOUT_SUMMARY;
  public static String SourceAnalyzer_TIMEOUT_ENTRY;
  public static String SourceAnalyzer_PROBLEM_CATEGORY;

  static {
    // initialize resource bundle
    NLS.initMessages(Messages.class);
  }

  /**
   * Private, so the class serves only its static fields.
   */
  private Messages() {/* no instances*/}
}
