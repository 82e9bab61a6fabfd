package com.ellelia.xtest.cpp.integration.unittesting;

import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingTestCase;

/**
 * Test case read from a unit testing execution log; the log gives no test location.
 */
public class UnitTestingTestCase extends DesktopUnitTestingTestCase {

  public UnitTestingTestCase( String sName, String sTestId ) {
    // The location is always null because the log records none.
    super( sName, sTestId, null );
  }
}
