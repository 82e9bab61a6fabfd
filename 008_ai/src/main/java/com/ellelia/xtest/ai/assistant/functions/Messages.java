/*
 * Holds localized message strings; the static initializer registers this class with NLS when first
 * loaded.
 */
package com.ellelia.xtest.ai.assistant.functions;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String OPENAI_ERROR_NO_RESULT;
  
  // initialize resource bundle
  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {}
}
