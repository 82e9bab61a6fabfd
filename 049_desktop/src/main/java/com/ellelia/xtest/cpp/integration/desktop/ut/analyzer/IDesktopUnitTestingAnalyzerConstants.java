package com.ellelia.xtest.cpp.integration.desktop.ut.analyzer;

/**
 * IDesktopUnitTestingAnalyzerConstants hints with constants required by Desktop Unit Testing integration.
 */
public interface IDesktopUnitTestingAnalyzerConstants {

  /**
   * Id reported by the analyzer info and by its statistics result.
   */
  String ANALYZER_ID = "com.ellelia.xtest.cpp.integration.desktop.ut.analyzer";

}
