/*
 * Removes one workspace file with git rm. getCommand appends the path resolved by
 * GitSourceControl.getLocalFile to the base arguments.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.List;

public class GitRm extends GitCommand {
  
  private static final String CMD = "rm";
 
  public GitRm(IScmPreferences prefs, String sWorkspace, String sLocalPath) {
    super(prefs, sWorkspace, GitSourceControl.getLocalFile(sLocalPath, sWorkspace));
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // This single path argument means each instance removes one path.
    cmds.add(getPath());
    return cmds.toArray(UString.EMPTY);
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
}
