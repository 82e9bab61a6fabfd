/*
 * Holds console notice texts as static string fields, which NLS initialization fills once when the
 * class loads.
 */
package com.ellelia.xtest.common.telemetry;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  static
  {
    initMessages( Messages.class ); // NLS initialization
  }

  private Messages()
  {
    // empty
  }

  public static String TELEMETRY_ENABLED_CONSOLE_INFO;
  public static String TELEMETRY_ENABLED_TRIAL_CONSOLE_INFO;
  public static String TELEMETRY_DISABLED_CONSOLE_INFO;
}
