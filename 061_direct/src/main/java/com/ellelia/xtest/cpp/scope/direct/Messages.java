/*
 * Localized console text for the handler; initMessages is called with this class once, when it
 * loads.
 */
package com.ellelia.xtest.cpp.scope.direct;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

  public static String DirectCommandHandler_COLLECTING_BUILD_DATA_FROM;

  private Messages() {}

  static {
    initMessages( Messages.class );
  }

}
