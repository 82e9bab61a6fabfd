/*
 * Finds the current branch name from git describe --all. getBranch takes the first output line and
 * strips ref prefixes through obtainBranchName. When that leaves HEAD, it asks GitHeadPointer for
 * the value behind the unstripped ref and strips that in turn.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

/**
 * Executes git "describe --all" command to read current branch
 */
public class GitDescribe extends GitCommand {

  private static final String CMD = "describe";
  private static final String HEADS_PREFIX = "heads/";
  private static final String REMOTES_PREFIX = "remotes/origin/";
  private static final String ORIGIN_PREFIX = "origin/";
  private static final String HEAD = "HEAD";

  /**
   * Constructs the GitDescribe object from the SCM preferences and workspace
   * @param prefs the SCM preferences
   * @param sWorkspace the absolute path of workspace
   */
  public GitDescribe(IScmPreferences prefs, String sWorkspace) {
     super(prefs, sWorkspace);
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add("--all");
    return cmds.toArray(UString.EMPTY);
  }
  
  /**
   * Executes "git describe --all" command
   * @return git branch
   */
  public String getBranch() throws SourceControlException {
    executeCommand();
    String sOutput = getStdOut();
    String[] sLines = UString.split(sOutput);
    // Empty output gives null rather than a name.
    if (UArrays.isEmpty(sLines)) {
      return null;
    }
    String sBranch = sLines[0].trim();
    String branchName = obtainBranchName(sBranch);
    // A result of HEAD, e.g. from "remotes/origin/HEAD", names no branch itself, so the ref it
    // points to is read.
    if(branchName.equals(HEAD)){
      GitHeadPointer headPointer = new GitHeadPointer(getPreferences(),_workspace.getAbsolutePath(),sBranch);
      String headPointerValue = headPointer.getHeadPointerValue();
      if(headPointerValue == null){
        Logger.getLogger().warn("Couldn't obtain value of: " + sBranch);
        // If that lookup yields nothing, the literal "HEAD" is returned.
        return branchName;
      }
      branchName = obtainBranchName(headPointerValue);
    }
    return branchName;
  }
  
  /**
   * Prefixes are removed in order, each at most once: "heads/dev" and "remotes/origin/dev" both
   * give "dev", and because the origin/ check runs last, "heads/origin/dev" also gives "dev".
   * Other strings come back unchanged.
   */
  private static String obtainBranchName(String sBranch){
    if(sBranch.startsWith(HEADS_PREFIX)){
      sBranch = sBranch.substring(HEADS_PREFIX.length());
    }
    if(sBranch.startsWith(REMOTES_PREFIX)){
      sBranch = sBranch.substring(REMOTES_PREFIX.length());
    }
    if(sBranch.startsWith(ORIGIN_PREFIX)){
      sBranch = sBranch.substring(ORIGIN_PREFIX.length());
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
