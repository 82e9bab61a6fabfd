/*
 * Fetches a file's content at a revision by running git show with a "revision:path" argument and
 * returns stdout as a stream. The constructor falls back to HEAD when no usable revision is given.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.io.InputStream;
import java.util.List;

public class GitShowFile extends GitCommand {
  
  private static final String CMD = "show";
  private final String _sRevision;
  
  public GitShowFile(IScmPreferences prefs, String sWorkspace, String sRevision, String sLocalPath) {
    super(prefs, sWorkspace, GitSourceControl.getLocalFile(sLocalPath, sWorkspace));
    // A null, empty or whitespace-only revision becomes HEAD.
    if(sRevision != null && sRevision.trim().length() > 0){
      _sRevision = sRevision;
    }
    else{
      // Use HEAD as default
      _sRevision = "HEAD";
    }
  }

  public InputStream show() throws SourceControlException {
    int exitCode = executeCommand();

    // Only a positive exit code together with non-empty stderr counts as failure; in every other
    // case the stdout stream is returned.
    if (exitCode > 0 && UString.isNonEmpty(getStdErr())) {
      throw new SourceControlException(getStdErr());
    }
    return getStdOutStream();

  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // Revision HEAD and path src/A.java give "HEAD:src/A.java".
    cmds.add(_sRevision + ':' + getPath());
    return cmds.toArray(UString.EMPTY);
  }

  @Override
  protected String getId() {
    return CMD;
  }

}
