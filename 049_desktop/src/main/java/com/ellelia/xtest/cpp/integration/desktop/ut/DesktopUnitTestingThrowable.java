/*
 * Throwable built from a type, path elements and a message; it passes null as the first argument
 * to AbstractThrowable.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.results.api.AbstractThrowable;
import com.ellelia.xtest.results.api.IPathElement;

/**
 * Represents desktop unit testing proviedr throwable
 *
 */
public class DesktopUnitTestingThrowable extends AbstractThrowable {

  public DesktopUnitTestingThrowable( String sType, IPathElement[] aElements,
                                      String sMessage ) {
    super( null, sType, aElements, sMessage );
  }

}
