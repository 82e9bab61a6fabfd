/*
 * Holds message strings as static fields, filled by initMessages when the class loads.
 */
package com.ellelia.xtest.common.ui.preferences.dialogs;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  private Messages() {
    // does nothing
  }

  static {
    initMessages( Messages.class );
  }

  public static String CONNECTING_TO;
}
