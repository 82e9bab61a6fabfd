package com.ellelia.xtest.cpp.integration.unittesting;

/**
 * Constants of the unit testing execution log integration.
 */
public interface IUnitTestingConstants {

  /**
   * Id reported by the analyzer, its results and violations.
   */
  String ANALYZER_ID = "com.ellelia.xtest.cpp.integration.unittesting.analyzer"; //$NON-NLS-1$

  /**
   * Extension of the unit testing execution log files given with -input.
   */
  String LOG_FILE_EXTENSION = ".utlog"; //$NON-NLS-1$
}
