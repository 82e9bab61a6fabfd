package com.ellelia.xtest.cpp.integration.unittesting;

import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingResult;

/**
 * Execution result of one test case of a unit testing execution log.
 */
public class UnitTestingResult extends DesktopUnitTestingResult {

  /**
   * Id and name are read from the test case, so test must not be null.
   */
  public UnitTestingResult( UnitTestingTestCase test, Status status ) {
    super( test, test.getId(), test.getName(), status );
  }

  /**
   * Results carry this analyzer's id, the same one its violations report.
   */
  @Override
  public String getAnalyzerId() {
    return IUnitTestingConstants.ANALYZER_ID;
  }
}
