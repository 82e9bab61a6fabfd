/*
 * Declares message fields as public statics and hands the class to NLS.initMessages once, when the
 * class loads.
 */
package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  public static String HISTORY_ERROR;
  public static String CANNOT_START_SESSION_MSG;

  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {
    // nothing to do
  }
}
