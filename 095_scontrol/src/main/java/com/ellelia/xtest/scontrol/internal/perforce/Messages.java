/*
 * Holds the Perforce editor UI strings as public static fields. The static block calls
 * NLS.initMessages on this class to fill them when it first loads, so instances are never created.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
  }
  
  public static String PerforceEditorUI_ConnectionFailed1;
  public static String PerforceEditorUI_ConnectionFailed2;
  public static String PerforceEditorUI_ClientNotFound;
  public static String PerforceEditorUI_AuthorshipLabel;
  public static String PerforceEditorUI_LoginName;
  public static String PerforceEditorUI_WorkspaceName;
  public static String PerforceEditorUI_LoginAndWorkspace;
}
