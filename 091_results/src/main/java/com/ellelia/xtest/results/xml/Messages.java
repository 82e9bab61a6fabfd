/*
 * Message constants for this package; its static block passes the class to NLS.initMessages when
 * the class is first initialized.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

  public static String DEFAULT_PACKAGE_NAME;

  public static String STORING_RESULTS;

  public static String CANNOT_IMPORT;

  public static String ACTIVE_ONLY;

}
