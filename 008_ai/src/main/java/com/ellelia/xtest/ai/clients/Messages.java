/*
 * The message fields are filled in by NLS.initMessages in the static block when the class is first
 * initialized.
 */
package com.ellelia.xtest.ai.clients;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
  public static String UNABLE_TO_CONNECT;
  public static String UNSUPPORTED_MODELS_ENDPOINT;

  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {}
}
