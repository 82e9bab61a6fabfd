package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Class for accessibility messages of all modules located in 'common.ui' package.
 * <p>
 * NOTE: When ever adding new message edit the corresponding properties file and assure that the name of message is uppercase.
 */
final class Messages extends NLS {
  /**
   * Filled by NLS.initMessages from the properties file; the field name must match the message
   * key.
   */
  public static String EMPTY_REPORT_SERVER_PORT_MESSAGE;
  public static String INVALID_PORT_MESSAGE;

  static {
    // Must run before any message field is read, otherwise the fields stay null.
    NLS.initMessages( Messages.class );
  }
}
