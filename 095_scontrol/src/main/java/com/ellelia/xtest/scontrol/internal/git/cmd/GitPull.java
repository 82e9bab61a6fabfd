/*
 * Runs git pull with --rebase in the workspace, so local commits are replayed on top of the
 * fetched ones rather than merged with them. No remote or branch is passed, so git uses its
 * defaults.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

public class GitPull extends GitCommand {

  public GitPull( IScmPreferences prefs, String sWorkspace ) {
    super( prefs, sWorkspace );
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add( "--rebase" );
    return cmds.toArray( UString.EMPTY );
  }

  private static final String CMD = "pull";

  @Override
  protected String getId() {
    return CMD;
  }

}
