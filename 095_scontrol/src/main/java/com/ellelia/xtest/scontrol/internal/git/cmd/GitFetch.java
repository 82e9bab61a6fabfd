/*
 * Runs git fetch in the workspace for a single named remote. getCommand appends the remote after
 * the base arguments, and getId reports "fetch" to the base class as this command's id.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

public class GitFetch extends GitCommand {

  private final String _sRemote;

  public GitFetch( IScmPreferences prefs, String sWorkspace, String sRemote ) {
    super( prefs, sWorkspace );
    _sRemote = sRemote;
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> baseCommand = getBaseCommand();
    baseCommand.add( _sRemote );
    return baseCommand.toArray( UString.EMPTY );
  }

  private static final String CMD = "fetch";

  @Override
  protected String getId() {
    return CMD;
  }
}
