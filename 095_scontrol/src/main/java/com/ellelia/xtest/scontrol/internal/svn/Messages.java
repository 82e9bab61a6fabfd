/*
 * Declares this package's localized message texts as public static strings; the static initializer
 * hands the class to initMessages once, when the class loads.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  private Messages() {
    // Prevent instantiation
  }

  // PUBLIC

  public static String SVNSourceControl_CannotCheckoutToDir;
  public static String SVNSourceControl_GetLogMessages;
  public static String SVNSourceControl_CannotDetermineParentBranch;

  static {
    initMessages(Messages.class);
  }

}
