/*
 * Declares the suppression count and filtered-count format strings, handed to NLS.initMessages
 * when the class loads.
 */
package com.ellelia.xtest.suppressions;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
  public static String SUPPRESSIONS_COUNT_FORMAT;
  public static String SUPPRESSIONS_FILTERED_FORMAT;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
    // nothing
  }

}
