/*
 * Holds the SVN command error message texts as static fields, which NLS.initMessages fills in once
 * when the class loads.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String SVNCommand_ExplanationAuthenticationFailed;
  public static String SVNCommand_ConnectionFailed;
  public static String SVNCommand_ClientTooOld;
  
  static {
    NLS.initMessages( Messages.class );
  }
  
  private Messages() {}
}
