/*
 * Lists remote repository names by running the command with only the base arguments. A non-zero
 * exit code yields an empty list instead of an exception. Otherwise standard output is split into
 * one name per line.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;

import java.util.Collections;
import java.util.List;

/**
 * Gets information about remote repositories.
 */
public class GitRemote extends GitCommand {

  public GitRemote( IScmPreferences prefs, String sWorkspace ) {
    super( prefs, sWorkspace );
  }

  /**
   * Returns list of remote repositories names.
   */
  public List<String> remotes() throws SourceControlException {
    int exitCode = executeCommand();
    if( exitCode != 0 ) {
      return Collections.<String>emptyList();
    }
    String out = getStdOut();
    return VCMCommand.getLines( out );
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    // No arguments are added, so the command is exactly the base list.
    return getBaseCommand().toArray( UString.EMPTY );
  }

  @Override
  protected String getId() {
    return CMD;
  }

  private static final String CMD = "remote";
}
