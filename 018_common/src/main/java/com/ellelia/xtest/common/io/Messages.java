package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Internationalized text access.
 */
final class Messages extends NLS {
  static {
    // initialize resource bundle
    NLS.initMessages( Messages.class );
  }

  /**
   * Prohibits instantiation.
   */
  private Messages() {
  }

  /**
   * String constant.
   */
  public static String MISSING_QUOTE_AT_START_OF_FIELD;

  /**
   * String constant.
   */
  public static String MISSING_QUOTE_AFTER_FIELD;

  /**
   * String constant.
   */
  public static String MISSING_SEPARATOR_AFTER_FIELD;

}
