package com.ellelia.jtest.globals.analyzer;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Static fields below are filled from the resource bundle by NLS.initMessages when the class
 * loads.
 */
public final class Messages extends NLS {
  static {
    // initialize resource bundle
    NLS.initMessages(Messages.class);
  }

  private Messages() {
  }

  public static String PLEASE_WAIT;
  public static String ANALYZER_NAME;
  public static String ANALYZER_SHORT_NAME;

  /**
   * {@link #UNMATCHED_COV_WORKAROUND} is used as a workaround for unmatched block error in the coverage API.
   */
  private static final Object UNMATCHED_COV_WORKAROUND = new Object();
}
