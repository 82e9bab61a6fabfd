package com.ellelia.xtest.cpp.integration.unittesting;

import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingTestSuite;

/**
 * Test suite built from the names of the test cases of a unit testing execution log.
 */
public class UnitTestingTestSuite extends DesktopUnitTestingTestSuite {

  public UnitTestingTestSuite( String sName, String sId ) {
    // The third argument is always null for suites built from the log's test case names.
    super( sName, sId, null );
  }
}
