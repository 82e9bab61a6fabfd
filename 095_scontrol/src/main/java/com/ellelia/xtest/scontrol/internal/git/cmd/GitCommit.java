package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.List;

/**
 * Record changes to the repository
 */
public class GitCommit extends GitCommand{
  
  private final String _sMessage;
  private static final String CMD = "commit";
  
  /**
   * Constructs new instance of Commit command
   * @param preferences props of source control
   * @param sWorkspace working directory
   * @param sLocalPath local path to the resource under source control
   * @param sMessage commit message
   */
  public GitCommit(IScmPreferences preferences, String sWorkspace, String sLocalPath, String sMessage) {
    super(preferences, sWorkspace,GitSourceControl.getLocalFile(sLocalPath, sWorkspace));
    _sMessage = sMessage;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add("-m");
    // Double quotes are escaped with a backslash, for example a"b becomes a\"b.
    cmds.add(_sMessage.replaceAll("\"", "\\\\\""));
    String path = getPath();
    // With no path, every staged change is committed.
    if(!UString.isEmptyTrimmed(path)){
      cmds.add(path);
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
