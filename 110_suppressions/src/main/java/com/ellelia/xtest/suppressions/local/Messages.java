/*
 * Supplies the localized label for local suppressions; the static initializer fills the public
 * field from the message catalog through NLS.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String SUPPRESS_LOCALLY_LABEL;

  /////////////////////////////////
  // Loading catalog from messages

  static {
    NLS.initMessages( Messages.class );
  }

  ///////////////////////////////
  // Disable default constructor

  private Messages() {
  }

}
