/*
 * Queries a remote repository with git ls-remote. It extends VCMCommand directly, not GitCommand,
 * and has no workspace or local file. It builds the whole argument list itself, starting with the
 * executable that GitCommand.getExecutable takes from the preferences.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;

import java.util.LinkedList;
import java.util.List;

public class GitLsRemote extends VCMCommand {
  
  private final IScmPreferences _prefs;
  private static final String CMD = "ls-remote"; //$NON-NLS-1$
  
  private final String _sUrl;
  private final String _sBranch;
  
  public GitLsRemote(IScmPreferences prefs, String sUrl, String sBranch) {
    _prefs = prefs;
    _sUrl = sUrl;
    _sBranch = sBranch;
  }
  
  @Override
  protected IScmPreferences getPreferences() {
    return _prefs;
  }
  
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = new LinkedList<String>();
    cmds.add(GitCommand.getExecutable(_prefs));
    cmds.add(CMD);
    cmds.add(_sUrl);
    // Without a branch the arguments are executable, "ls-remote" and the URL; a branch is added as
    // one final argument.
    if (_sBranch != null) {
      cmds.add(_sBranch);
    }
    return cmds.toArray(UString.EMPTY);
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
  
}
