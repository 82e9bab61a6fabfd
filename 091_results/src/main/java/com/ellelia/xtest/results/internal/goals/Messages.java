/*
 * Static message fields that NLS.initMessages fills in when the class is first loaded.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
  }

  public static String NO_GOALS_PROVIDER_WARNING;
  public static String GOALS_PROCESSOR_NAME;

}
