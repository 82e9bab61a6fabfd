/*
 * Builds the hg rm command line for the workspace paths of the given file, adding --force so
 * modified files are removed too; getId supplies the subcommand name "rm".
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;

import java.io.File;
import java.util.List;

public class HgRemove extends HgCommand {

  private final static String CMD = "rm";

  public HgRemove( IScmPreferences prefs, String sWorkspace, File file ) {
    super( prefs, sWorkspace, file );
  }

  protected String[] getCommand() {
    List<String> cmd = getBaseCommand();
    cmd.add( "--force" ); //force removing of files that were modified
    // Every workspace path is appended after the option, so a single call removes all of them.
    List<String> paths = getWorkspacePaths();
    for( String path : paths ) {
      cmd.add( path );
    }
    return UString.toArray( cmd );
  }

  protected String getId() {
    return CMD;
  }
}
