/*
 * Declares localized message keys as public static fields and calls the inherited initMessages for
 * this class once, when the class is initialized.
 */
package com.ellelia.xtest.scontrol.preferences;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS
{
  static
  {
    initMessages( Messages.class );
  }

  public static String MISSING_REQUIRED_PROPERTIES_KEY;
  public static String UNSUPPORTED_VENDOR_KEY;
  public static String MISSING_VENDOR_KEY;

  private Messages()
  {
  }
}
