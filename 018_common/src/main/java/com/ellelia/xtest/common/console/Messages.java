/*
 * Holds the package's localized CONSOLE string, filled in by NLS.initMessages when the class
 * loads.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  public static String CONSOLE;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages()
  {/* do nothing */
  }
}
