/*
 * Holds localized message strings, which NLS.initMessages binds to the three public static fields
 * when the class loads.
 */
package com.ellelia.jtest.globals;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{

  public static String SUMMARY_PATTERN;
  public static String MULTIPLE_DETAILS;
  public static String SINGLE_DETAIL;

  static
  {
    NLS.initMessages( Messages.class );
  }

  private Messages()
  {
  }
}
