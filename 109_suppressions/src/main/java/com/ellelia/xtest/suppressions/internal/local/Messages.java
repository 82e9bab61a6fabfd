/*
 * Holds the localized message strings for the local suppressions package; the static block fills
 * the public fields through NLS.initMessages when the class first loads.
 */
package com.ellelia.xtest.suppressions.internal.local;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages for local suppressions.
 */
final class Messages extends NLS {
  public static String UNABLE_TO_UNSUPPRESS;

  public static String EXPORTING_SUPP;

  public static String READING_LOCAL_SUP;

  public static String UNUSPPRESS_PROGRESS_MSG;
  
  public static String OPERATION_CANCELLED;
  
  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}
}
