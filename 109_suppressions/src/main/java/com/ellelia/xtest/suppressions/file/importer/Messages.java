/*
 * Localized strings for this package, filled into the static fields by NLS.initMessages when the
 * class loads.
 */
package com.ellelia.xtest.suppressions.file.importer;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String VALIDATING_SUPP;
  public static String INTERNAL_ERROR;

  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {

  }
}
