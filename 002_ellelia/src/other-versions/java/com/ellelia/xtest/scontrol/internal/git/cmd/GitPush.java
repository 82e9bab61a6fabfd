/*
 * Represents a git push whose argument array is just the base command list inherited from
 * GitCommand, and which identifies itself by the constant push.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

public class GitPush extends GitCommand {
  
  private static final String CMD = "push";
  
  public GitPush( IScmPreferences prefs, String sWorkspace ) {
    super( prefs, sWorkspace );
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> baseCommand = getBaseCommand();
    // Nothing push-specific is appended, so the result is exactly the base list, converted to a
    // String array.
    return baseCommand.toArray(UString.EMPTY);
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
}
