package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

/**
 * Reads the name of the branch HEAD points to from Git.
 **/
public class GitBranch extends GitCommand{

  static final String HEAD = "HEAD";
  static final String CMD = "rev-parse";

  /**
   * Constructs the GitBranch object from the SCM preferences and workspace
   * @param prefs the SCM preferences
   * @param sWorkspace the absolute path of workspace
   */
  public GitBranch(IScmPreferences prefs, String sWorkspace) {
    super(prefs,sWorkspace);
  }
  
  /**
   * Constructs the GitBranch object from the SCM preferences, workspace and run directory
   * @param prefs the SCM preferences
   * @param sWorkspace the absolute path of workspace
   * @param sRunDirectory the path to directory for git to perform the command
   */
  public GitBranch(IScmPreferences prefs, String sWorkspace, String sRunDirectory) {
    // The given run directory overrides the workspace directory set by the super constructor.
    super(prefs,sWorkspace);
    setRunDirectory(sRunDirectory);
  }
  
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add("--abbrev-ref");
    cmds.add(HEAD);
    return cmds.toArray(UString.EMPTY);
  }
  
  /**
   * Executes "git rev-parse --abbrev-ref HEAD" command
   * @return git branch
   */
  public String getBranch() throws SourceControlException {
    executeCommand();
    String sOutput = getStdOut();
    // Empty output yields null, so the trim below is skipped.
    String sBranch = UString.getNullOrNonEmpty(sOutput);
    if(sBranch != null){
      sBranch = sBranch.trim();
    }
    // A detached HEAD prints "HEAD" instead of a branch name and is reported as null.
    if (HEAD.equals(sBranch)) {
      sBranch = null;
    }
    return sBranch;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getId()
   */
  @Override
  protected String getId() {
    return CMD;
  }
  
}
