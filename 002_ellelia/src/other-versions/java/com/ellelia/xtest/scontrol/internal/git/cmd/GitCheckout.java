/*
 * Checks out one workspace file with git. getCommand places the optional revision before the path
 * that GitSourceControl.getLocalFile resolved against the workspace.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.List;

public class GitCheckout extends GitCommand {
  
  private static final String CMD = "checkout";
  
  private final String _sRevision;
  
  public GitCheckout(IScmPreferences prefs, String sWorkspace, String sRevision, String sLocalPath ) {
    super( prefs, sWorkspace, GitSourceControl.getLocalFile( sLocalPath, sWorkspace ) );
    _sRevision = sRevision;
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // A null revision leaves only the path, so git restores the file from the index; a revision of
    // "HEAD" puts "HEAD" before the path.
    if (_sRevision != null) {
      cmds.add(_sRevision);
    }
    cmds.add(getPath());
    return cmds.toArray(UString.EMPTY);
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
}
