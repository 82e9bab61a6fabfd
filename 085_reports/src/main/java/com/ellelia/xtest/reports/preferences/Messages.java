/*
 * Localized strings for this package; the class is passed to NLS.initMessages when it loads.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.common.nls.NLS;

final class Messages
  extends NLS {

  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {
    // prevent instantiation
  }

  public static String REPORTS;
}
