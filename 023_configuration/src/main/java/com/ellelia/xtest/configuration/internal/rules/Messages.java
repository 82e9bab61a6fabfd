/*
 * Declares share-URL message strings as static fields, handed to NLS initialization once when the
 * class loads.
 */
package com.ellelia.xtest.configuration.internal.rules;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String SHARE_URL_UNDEFINED;
  public static String SHARE_URL_OVERWRITTEN;
  public static String SHARE_URL_TEST_CONFIG;

  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {
  }
}
