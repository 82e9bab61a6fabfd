/*
 * Holds the telemetry console notices; initMessages fills the static fields when the class loads.
 */
package com.ellelia.xtest.common.telemetry;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String TELEMETRY_ENABLED_CONSOLE_INFO;
  
  public static String TELEMETRY_DISABLED_CONSOLE_INFO;

  static {
    initMessages( Messages.class );
  }

  private Messages() {
  }
  
}
