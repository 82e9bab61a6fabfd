/*
 * Declares the message strings for suppression progress labels and local failure messages; the
 * static initializer fills them through initMessages when the class loads.
 */
package com.ellelia.xtest.suppressions.internal;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String REMOVING_SUPPRESSIONS_PROGRESS_LABEL;
  public static String SUPPRESSING_LOCALLY_FAILED_MSG;
  public static String UNSUPPRESSING_LOCALLY_FAILED_MSG;
  public static String APPLYING_SUPPRESSIONS_PROGRESS_LABEL;

  static {
    initMessages( Messages.class );
  }

  private Messages() {}
}
