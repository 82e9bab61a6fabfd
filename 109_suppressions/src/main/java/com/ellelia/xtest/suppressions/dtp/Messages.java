/*
 * Holds the localized label and error texts for the DTP suppression service; the static
 * initializer passes this class to NLS.initMessages when it first loads.
 */
package com.ellelia.xtest.suppressions.dtp;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  private Messages() {}

  static {
    NLS.initMessages( Messages.class );
  }

  public static String DTP_SUPPRESSION_REASON;
  public static String SUPPRESS_IN_DTP_LABEL;
  public static String DTP_CONNECTION_PROBLEM;
  public static String SOME_FINDINGS_NOT_SUPPRESSED;
  public static String SOME_FINDINGS_NOT_UNSUPPRESSED;
  public static String CAUSE_UNAUTHORIZED;
  public static String NOT_AUTHENTICATED;
}
