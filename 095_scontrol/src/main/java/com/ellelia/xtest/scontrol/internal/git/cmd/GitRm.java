/*
 * Removes a file from the index and working tree. The constructor resolves the local path against
 * the workspace, and getCommand appends that path to the base arguments.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.List;

/**
 * Removes files from index and working tree.
 */
public class GitRm extends GitCommand {

  public GitRm( IScmPreferences prefs, String sWorkspace, String sLocalPath ) {
    super( prefs, sWorkspace, GitSourceControl.getLocalFile( sLocalPath, sWorkspace ) );
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    String path = getPath();
    // A blank or whitespace-only path adds no argument, which leaves only the base command.
    if( !UString.isEmptyTrimmed( path ) ) {
      cmds.add( path );
    }
    return cmds.toArray( UString.EMPTY );
  }

  @Override
  protected String getId() {
    return CMD;
  }

  private static final String CMD = "rm"; //$NON-NLS-1$
}
