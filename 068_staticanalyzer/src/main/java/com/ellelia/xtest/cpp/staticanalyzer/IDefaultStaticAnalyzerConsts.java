/*
 * File names for per-source analyzer output and setup problems.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

public interface IDefaultStaticAnalyzerConsts {

  String CWC_OUTPUT_FILE_NAME = "output.cwc";
  String SETUP_PROBLEMS_FILE = "problems.json";
}
