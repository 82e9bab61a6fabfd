/*
 * Localized answer texts read by the DialogAnswer constants; the static block hands this class to
 * NLS.initMessages.
 */
package com.ellelia.xtest.common.ui.dialogs;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
  }

  public static String DialogAnswer_No;
  public static String DialogAnswer_Yes;
  public static String DialogAnswer_OK;
  public static String DialogAnswer_Cancel;
}
