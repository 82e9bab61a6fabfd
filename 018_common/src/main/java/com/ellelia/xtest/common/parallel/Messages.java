/*
 * Fills the static string fields with localized text through NLS.initMessages when the class
 * loads.
 */
package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
  static {
    NLS.initMessages(Messages.class);
  }

  private Messages() {
  }

  public static String ParallelPreferencesExporter_Label;

}
