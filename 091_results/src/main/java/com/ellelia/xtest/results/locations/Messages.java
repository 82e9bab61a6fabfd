/*
 * Holds this package's message strings, set by initMessages when the class loads.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String ILLEGAL_HOST_NAME;
  public static String LOCATIONS_PROCESSOR_NAME;

  static {
    initMessages( Messages.class );
  }

  private Messages() {}
}
