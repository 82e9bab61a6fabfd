/*
 * Declares a message field; initMessages runs on Messages.class once when the class loads, before
 * any field read.
 */
package com.ellelia.xtest.cpp.integration.unittesting.scope;

import com.ellelia.xtest.cpp.util.nls.NLS;

public final class Messages extends NLS {
  public static String UtlogFileReader_NON_EXISTING_UTLOG_FILE;

  static {
    initMessages(Messages.class);
  }

  private Messages() {
  }
}
