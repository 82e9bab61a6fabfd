/*
 * Message texts used by P4Command when it formats failure and setup-problem reports; the static
 * initializer runs initMessages when the class loads, before any field is read.
 */
package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{

  static {
    initMessages(Messages.class);
  }

  private Messages()
  {
  }

  public static String P4Command_CommandFailed;
  public static String P4Command_ConnectionFailed;
  public static String P4Command_ClientNotRecognized;
  public static String P4Command_PathNotUnderClient;

}
