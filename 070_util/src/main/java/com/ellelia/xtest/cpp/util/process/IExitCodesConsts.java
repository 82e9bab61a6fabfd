package com.ellelia.xtest.cpp.util.process;

/**
 * Constants related to the exit codes of cpptestcc1 process
 */
public interface IExitCodesConsts {
  int EXIT_CODE_OK                  = 0;
  int EXIT_CODE_DRIVER_ERROR        = 1;
  int EXIT_CODE_PREPROCESSOR_ERROR  = 2;
  int EXIT_CODE_PARSER_ERROR        = 3;
  int EXIT_CODE_CPP_ANALYSIS_ERROR  = 4;
  int EXIT_CODE_OK_WITH_PARSE_ERRORS = 5;
  int EXIT_CODE_LICENSE_ERROR       = 6;
  int EXIT_CODE_RULE_LOAD_ERROR     = 7;
  int EXIT_CODE_ANALYZER_TIMEOUT    = 8;
  int EXIT_CODE_RULE_PYTHON_ERROR   = 9;

  /**
   * Internal Java use - first unknown exit code, do not use.
   */
  int EXIT_CODE_FIRST_UNKNOWN = 10;
}
