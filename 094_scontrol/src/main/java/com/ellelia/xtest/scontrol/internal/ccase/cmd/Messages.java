/*
 * Declares message keys as public static fields, which the static block passes to NLS.initMessages
 * at class load.
 */
package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
  public static String CANNOT_FIND_STREAM_NAME;
  public static String CANNOT_FIND_PARENT_STREAM;

  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {}
}
