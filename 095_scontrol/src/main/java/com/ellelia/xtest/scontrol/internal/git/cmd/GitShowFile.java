/*
 * Reads a file's contents at a given revision from the local repository and returns them as a
 * stream. The constructor fixes the revision, using HEAD when it is blank, and getCommand joins
 * revision and resolved path into one argument; show runs the command and returns standard output.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.io.InputStream;
import java.util.List;

/**
 * Gets file from the local repository.
 * 
 */
public class GitShowFile extends GitCommand {

  public GitShowFile( IScmPreferences prefs, String sWorkspace, String sRevision, String sLocalPath ) {
    super( prefs, sWorkspace, GitSourceControl.getLocalFile( sLocalPath, sWorkspace ) );
    if( sRevision != null && sRevision.trim().length() > 0 ) {
      _sRevision = sRevision;
    } else {
      // no revision given, show the file as of HEAD
      _sRevision = "HEAD"; //$NON-NLS-1$
    }
  }

  /**
   * Gets file from the local repository.
   */
  public InputStream show() throws SourceControlException {
    final int exitCode = executeCommand();

    // Only a positive exit code with non-empty stderr throws; a failure with empty stderr still
    // returns the stdout stream.
    if( exitCode > 0 ) {
      final String msg = getStdErr();
      if( UString.isNonEmpty( msg ) ) {
        throw new SourceControlException( msg );
      }
    }
    return getStdOutStream();
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    String path = getPath();
    String line = _sRevision;
    if( !UString.isEmptyTrimmed( path ) ) {
      // For example, revision HEAD and path a/b.txt give HEAD:a/b.txt, while a blank path leaves
      // just HEAD.
      line += ":" + path; //$NON-NLS-1$
    }
    cmds.add( line );
    return cmds.toArray( UString.EMPTY );
  }

  @Override
  protected String getId() {
    return CMD;
  }

  private final String _sRevision;

  private static final String CMD = "show"; //$NON-NLS-1$
}
