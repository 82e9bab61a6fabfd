/*
 * Stages one workspace file with git add. The constructor resolves the local path against the
 * workspace through GitSourceControl.getLocalFile, and getCommand appends that resolved path to
 * the base argument list that GitCommand supplies.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.List;

public class GitAdd extends GitCommand {
  
  private static final String CMD = "add";
  
  public GitAdd(IScmPreferences prefs, String sWorkspace, String sLocalPath) {
    super(prefs, sWorkspace, GitSourceControl.getLocalFile(sLocalPath, sWorkspace));
  }
  
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // The resolved path is the only argument added, so each instance stages exactly one path.
    cmds.add(getPath());
    return cmds.toArray(UString.EMPTY);
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
  
}
