package com.ellelia.xtest.cpp.integration.unittesting;

import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IThrowable;

/**
 * Failure reported by a test case of a unit testing execution log; the log has no categories and
 * no parameterized test cases.
 */
public class UnitTestingViolation extends DesktopUnitTestingViolation {

  public UnitTestingViolation( String sMessage, IResultLocation resultLocation, String sTestId, IThrowable throwable ) {
    // The two null arguments are passed because the log has no categories and no parameterized
    // test cases.
    super( sMessage, null, resultLocation, sTestId, null, throwable );
  }

  /**
   * Same analyzer id as the results, so failures and results report under one analyzer.
   */
  @Override
  public String getAnalyzerId() {
    return IUnitTestingConstants.ANALYZER_ID;
  }
}
