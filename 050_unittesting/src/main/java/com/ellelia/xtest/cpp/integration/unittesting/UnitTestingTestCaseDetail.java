package com.ellelia.xtest.cpp.integration.unittesting;

import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingTestCaseDetail;

/**
 * A detail line of a test case of a unit testing execution log, written while the test ran.
 */
public class UnitTestingTestCaseDetail extends DesktopUnitTestingTestCaseDetail {

  public UnitTestingTestCaseDetail( String sMessage ) {
    // Every detail from the log is typed Runtime, since it was written while the test ran.
    super( sMessage, Type.Runtime );
  }
}
