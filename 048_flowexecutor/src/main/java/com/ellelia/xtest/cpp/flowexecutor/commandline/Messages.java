/*
 * Holds the console texts used by CommandLineHelper as static fields, which are filled once when
 * the class loads through NLS.initMessages.
 */
package com.ellelia.xtest.cpp.flowexecutor.commandline;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages
    extends NLS {

  public static String CommandLineHelper_UNKNOWN_OPTION;
  public static String CommandLineHelper_DESKTOP_OPTION;
  public static String CommandLineHelper_TOO_FEW_ARGUMENTS;
  public static String CommandLineHelper_HINT_USE_HELP;
  public static String CommandLineHelper_DESKTOP_OPTIONS_HINT;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

}
