/*
 * Holds localised strings, filled by NLS.initMessages when the class first loads.
 */
package com.ellelia.xtest.common.ai;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String LLM_PREFERENCES_NAME;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}
}
