/*
 * Localized strings for this package, filled by NLS.initMessages at class load.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.nls.NLS;

final class Messages
    extends NLS{
  public static String ARShowWorkspaces_NoWorkspaces;

  static{
    NLS.initMessages(Messages.class);
  }

  private Messages() {
  }
}
