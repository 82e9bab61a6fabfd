/*
 * Runs git ls-remote against a URL, optionally limited to a branch. The base constructor is given
 * no workspace, so the command does not depend on a local clone. getCommand puts the URL first and
 * the branch after it.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

public class GitLsRemote extends GitCommand{
  
  private final String _sUrl;
  private final String _sBranch;
  
  public GitLsRemote( IScmPreferences prefs, String sUrl, String sBranch ) {
    super( prefs);
    _sUrl = sUrl;
    _sBranch = sBranch;
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add( _sUrl );
    // With a null branch, git lists all refs of the remote.
    if (_sBranch != null) {
      cmds.add( _sBranch );
    }
    return cmds.toArray( UString.EMPTY );
  }

  private static final String CMD = "ls-remote";
  @Override
  protected String getId() {
    return CMD;
  }

}
