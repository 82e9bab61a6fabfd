package com.ellelia.xtest.suppressions.internal.comment;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Contains message keys for properties files.
 */
final class Messages extends NLS {

  public static String SUPPRESS_IN_SOURCE_CODE_LABEL;

  static {
    // Fills the static message fields from the properties files when the class is loaded.
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

}
