/*
 * Holds localized message strings whose static fields NLS.initMessages fills when the class loads.
 */
package com.ellelia.xtest.common.runner;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS
{
  public static String LOADING_RESULTS;
  public static String RUNNING_CONFIGURATION;
  public static String CQA_CONSOLE_NAME;

  static {
    initMessages(Messages.class);
  }

  private Messages()
  {
    // utility class
  }
}
