package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

public class GitBranchLatestRevision extends GitCommand {
  
  /**
   * Constructs the GitBranchLatestRevision object from the SCM preferences and workspace
   * @param prefs the SCM preferences
   * @param workspace the absolute path of workspace
   */
  public GitBranchLatestRevision(IScmPreferences prefs, String workspace) {
    super(prefs, workspace);
  }
 
  /**
   * Constructs the GitBranchLatestRevision object from the SCM preferences, workspace and run directory
   * @param prefs the SCM preferences
   * @param workspace the absolute path of workspace
   * @param runDirectory the path to directory for git to perform the command
   */
  public GitBranchLatestRevision(IScmPreferences prefs, String workspace, String runDirectory) {
    this(prefs, workspace);
    // The run directory is set after delegating, replacing the workspace default.
    setRunDirectory(runDirectory);
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add("HEAD");
    return cmds.toArray(UString.EMPTY);
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getId()
   */
  @Override
  protected String getId(){
    // The command reuses "rev-parse", so the full command is "git rev-parse HEAD", which prints
    // the commit hash HEAD points to.
    return GitBranch.CMD;
  }

  public String latestRevision() throws SourceControlException {
    executeCommand();
    // The trim removes the trailing newline from git's output.
    return getStdOut().trim();
  }
}
