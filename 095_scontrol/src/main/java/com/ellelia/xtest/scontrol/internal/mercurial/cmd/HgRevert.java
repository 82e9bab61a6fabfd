/*
 * Builds the hg revert command line for the workspace paths of the given file; getId supplies
 * "revert" as the subcommand name.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;

import java.io.File;
import java.util.List;

public class HgRevert extends HgCommand {

  private final static String CMD = "revert";

  public HgRevert( IScmPreferences prefs, String sWorkspace, File file ) {
    super( prefs, sWorkspace, file );
  }

  /**
   * Puts command together.
   */
  @Override
  protected String[] getCommand() {
    List<String> cmd = getBaseCommand();
    cmd.add( "--no-backup" ); // do not keep backup copies of reverted files
    // Paths come after --no-backup, so a single revert call covers every path and leaves no backup
    // copies behind.
    List<String> paths = getWorkspacePaths();
    for( String path : paths ) {
      cmd.add( path );
    }
    return UString.toArray( cmd );
  }

  /**
   * Returns {@link #CMD}.
   */
  @Override
  protected String getId() {
    return CMD;
  }
}
