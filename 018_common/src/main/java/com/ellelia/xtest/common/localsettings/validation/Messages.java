/*
 * Localized texts for the three problem headings, filled by NLS.initMessages when the class first
 * loads.
 */
package com.ellelia.xtest.common.localsettings.validation;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
  public static String VALUES_NEED_TRIMMING;

  public static String UNKNOWN_VALUES;

  public static String UNKNOWN_KEYS;

  static {
    initMessages(Messages.class);
  }

  private Messages() {
    // prevent instance creation
  }

}
