/*
 * Loads localized strings; the static block has NLS fill the public static fields.
 */
package com.ellelia.xtest.techsupport.internal.preferences;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  // required for NLS support
  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

  public static String TechSupportPreferences_ModuleName;

}
