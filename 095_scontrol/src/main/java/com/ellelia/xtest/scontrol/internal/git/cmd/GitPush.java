/*
 * Runs git push in the workspace with only the base arguments. No remote or branch is added, so
 * git's configured defaults decide where the push goes.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

public class GitPush extends GitCommand {

  public GitPush( IScmPreferences prefs, String sWorkspace ) {
    super( prefs, sWorkspace );
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> baseCommand = getBaseCommand();
    return baseCommand.toArray( UString.EMPTY );
  }

  private static final String CMD = "push";

  @Override
  protected String getId() {
    return CMD;
  }
}
