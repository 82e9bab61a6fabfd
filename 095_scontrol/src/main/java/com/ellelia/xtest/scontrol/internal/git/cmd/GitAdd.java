package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.List;

/**
 * Adds changes in the working tree to the index
 **/
public class GitAdd extends GitCommand{

  private static final String CMD = "add";

  /**
   * Constructs new instance of GitAdd command
   * @param preferences props of source control
   * @param sWorkspace working directory
   * @param sLocalPath local path to the resource under source control
   */
  public GitAdd(IScmPreferences preferences,String sWorkspace, String sLocalPath) {
    // The run directory becomes the repository root that contains the file, which may be a
    // submodule, and getPath is resolved against it.
    super(preferences, sWorkspace,GitSourceControl.getLocalFile(sLocalPath, sWorkspace));
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    String path = getPath();
    // A blank or whitespace-only path falls back to "-u", which stages updates to tracked files
    // only, so a missing file never turns into adding untracked files.
    if (!UString.isEmptyTrimmed(path)) {
      cmds.add(path);
    }else{
      cmds.add("-u");
    }
    return cmds.toArray(UString.EMPTY);
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getId()
   */
  @Override
  protected String getId() {
    return CMD;
  }

}
