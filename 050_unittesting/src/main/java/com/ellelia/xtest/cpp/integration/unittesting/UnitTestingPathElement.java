package com.ellelia.xtest.cpp.integration.unittesting;

import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingPathElement;

/**
 * A stack line of a failed test case of a unit testing execution log.
 */
public class UnitTestingPathElement extends DesktopUnitTestingPathElement {

  /**
   * Keeps the stack line text as given; all behavior comes from the desktop path element.
   */
  public UnitTestingPathElement( String sDescription ) {
    super( sDescription );
  }
}
