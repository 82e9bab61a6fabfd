/*
 * The string fields are populated by NLS.initMessages during class initialization; GitUtil formats
 * GIT_CASE_COMPATIBILITY with a file's absolute path.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String GIT_SHOW_NOTE;
  public static String GIT_CASE_COMPATIBILITY;
  public static String GIT_WRONG_REFERENCE_BRANCH;
  public static String GIT_FULL_HISTORY_CACHE_CLEARED_NOTE;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
  }

}
