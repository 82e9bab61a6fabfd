package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Holds localized UI strings of this bundle.
 */

public final class Messages extends NLS {

  //Logs
  public static String SOURCECONTROL_LOGS;

  static {
    // initialize resource bundle
    NLS.initMessages( Messages.class );
  }

  /**
   * Holds only static strings filled by NLS from the resource bundle.
   */
  private Messages() {}
}
