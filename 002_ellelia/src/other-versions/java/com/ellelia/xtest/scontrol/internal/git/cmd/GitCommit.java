/*
 * Commits one workspace file with a message. The message follows -m, and the resolved path comes
 * last, so only that path is committed.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.List;

public class GitCommit extends GitCommand {
  
  private static final String CMD = "commit";
  
  private final String _sMessage;
  
  public GitCommit( IScmPreferences prefs, String sWorkspace, String sLocalPath, String sMessage ) {
    super( prefs, sWorkspace, GitSourceControl.getLocalFile( sLocalPath, sWorkspace ) );
    _sMessage = sMessage;
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add("-m");
    // Each double quote gets a backslash before it, so say "hi" becomes say \"hi\". A null message
    // throws NullPointerException here.
    cmds.add( _sMessage.replaceAll("\"", "\\\\\"") );
    cmds.add( getPath() );
    return cmds.toArray( UString.EMPTY );
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
}
