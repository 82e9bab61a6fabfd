/*
 * Builds the command line for Mercurial's add: the base command from HgCommand followed by each
 * workspace path, relative to the run directory. With no files, or no run directory, only the
 * executable and "add" are passed.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;
import java.util.List;

public class HgAdd extends HgCommand {

  private static final String CMD = "add";

  public HgAdd( IScmPreferences preferences, String sWorkspaceRoot, File workspace ) {
    super( preferences, sWorkspaceRoot, workspace );
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> com = getBaseCommand();
    // Files that cannot be made relative to the run directory are already dropped here, so they
    // are never added.
    List<String> args = getWorkspacePaths();
    for( String arg : args ) {
      com.add( arg );
    }
    return UString.toArray( com );
  }

  @Override
  protected String getId() {
    return CMD;
  }
}
