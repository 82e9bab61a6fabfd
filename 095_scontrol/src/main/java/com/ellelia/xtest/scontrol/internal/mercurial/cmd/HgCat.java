/*
 * Fetches a file's content at a revision through Mercurial cat and hands back the raw stdout
 * stream. The command line is the base command, then an optional --rev, then the workspace paths.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class HgCat extends HgCommand {

  /**
   * May be null or empty, in which case no --rev is passed and hg picks its default revision.
   */
  private final String _sRevision;

  private static final String CMD = "cat";

  public HgCat( IScmPreferences preferences, String sWorkspaceRoot, File file, String sRevision ) {
    super( preferences, sWorkspaceRoot, file );
    _sRevision = sRevision;
  }

  public InputStream cat() throws SourceControlException {
    // The stream is only available once the command has run, so cat() executes it first.
    executeCommand();
    return getStdOutStream();
  }

  @Override
  protected String[] getCommand() {
    List<String> com = getBaseCommand();

    if( UString.isNonEmpty( _sRevision ) ) {
      com.add( "--rev" );
      com.add( _sRevision );
    }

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
