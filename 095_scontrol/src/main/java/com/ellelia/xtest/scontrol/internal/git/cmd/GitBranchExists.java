package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

public class GitBranchExists extends GitCommand {

  private static final String CMD = "rev-parse";
  
  private final String _branchName;
  
  /**
   * Constructs the GitBranchExists object from SCM preferences, workspace and branch name
   * @param preferences the SCM preferences
   * @param workspace the absolute path of workspace
   * @param branchName the git branch name.
   */
  public GitBranchExists(IScmPreferences preferences, String workspace, String branchName) {
    super(preferences, workspace);
    _branchName = branchName;
  }

  /**
   * Constructs the GitBranchExists object from SCM preferences, workspace, branch name and run directory.
   * @param preferences the SCM preferences
   * @param runDir the path to directory for git to perform the command
   * @param workspace the absolute path of workspace
   * @param branchName the git branch name.
   */
  public GitBranchExists(IScmPreferences preferences, String runDir, String workspace, String branchName) {
    this(preferences, workspace, branchName);
    // This overrides the workspace run directory set by the delegated constructor.
    setRunDirectory(runDir);
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();

    cmds.add("--verify");
    cmds.add("--quiet");
    // A null or empty branch name is passed to git as it is.
    cmds.add(_branchName);

    return cmds.toArray(UString.EMPTY);
  }

  @Override
  protected String getId(){
    return CMD;
  }

  /**
   * Executes 'git rev-parse --verify --quiet \<branch\>' and checks if the exit status
   * indicates that the branch exists in the repository (only checks local mode).
   * @return true if branch exists in git repository, false otherwise.
   */
  public boolean exists() throws SourceControlException{
    Logger.getLogger().debug("Checking if branch exists for git workspace: " + _workspace + " and run directory: " + getRunDirectory());

    // --quiet suppresses the error output, so the exit status alone decides. Zero means the ref
    // resolved, and any non-zero status means it did not.
    int exitStatus = this.executeCommand();

    if(exitStatus == 0) {
      return true;
    }
    return false;
  }

}
