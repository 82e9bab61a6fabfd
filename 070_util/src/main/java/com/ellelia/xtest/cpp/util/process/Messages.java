/*
 * Localized texts for exit-code descriptions and for the truncated-output notice built by
 * ProcessOutputWriter; NLS.initMessages loads them into the public fields when the class
 * initializes.
 */
package com.ellelia.xtest.cpp.util.process;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {
  static {
    NLS.initMessages( Messages.class );
  }
  private Messages() {
  }
  
  public static String UExitCodes_COMMON_EXIT_MESSAGE;
  public static String UExitCodes_EXIT_CODE_OK_WITH_PARSE_ERRORS;
  public static String UExitCodes_EXIT_CODE_DRIVER_ERROR;
  public static String UExitCodes_EXIT_CODE_LICENSE_ERROR;
  public static String UExitCodes_EXIT_CODE_PARSER_ERROR;
  public static String UExitCodes_EXIT_CODE_PREPROCESSOR_ERROR;
  public static String UExitCodes_EXIT_CODE_CPP_ANALYSIS_ERROR;
  public static String UExitCodes_EXIT_CODE_RULE_LOAD_ERROR;
  public static String UExitCodes_EXIT_CODE_RULE_PYTHON_ERROR;
  public static String UExitCodes_EXIT_CODE_ANALYZER_TIMEOUT;
  public static String UExitCodes_EXIT_GENERAL_FAILURE;

  public static String ProcessOutputWriter_REDIRECTING_OUTPUT_TO_FILE;
  /**
   * Formatted with the file that holds the full output as its single argument.
   */
  public static String ProcessOutputWriter_COMPLETE_OUTPUT_AVAILABLE_IN;
}
