package com.ellelia.xtest.cpp.integration.unittesting;

import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingThrowable;
import com.ellelia.xtest.results.api.IPathElement;

/**
 * Failure of a test case of a unit testing execution log: message and stack lines.
 */
public class UnitTestingThrowable extends DesktopUnitTestingThrowable {

  /**
   * All arguments are handed to the desktop throwable unchanged.
   */
  public UnitTestingThrowable( String sType, IPathElement[] aElements, String sMessage ) {
    super( sType, aElements, sMessage );
  }
}
