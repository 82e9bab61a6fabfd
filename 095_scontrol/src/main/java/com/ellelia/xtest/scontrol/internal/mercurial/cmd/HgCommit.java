/*
 * Builds the Mercurial commit command line, with an optional user, a message with escaped quotes,
 * and the workspace paths to commit.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;

import java.io.File;
import java.util.List;

public class HgCommit extends HgCommand {

  /**
   * Null or empty means no -u option, and hg then chooses the committer.
   */
  private final String _sUser;
  /**
   * Must be non-null, since getCommand() calls replaceAll on it.
   */
  private final String _sMessage;

  private static final String CMD = "commit";

  public HgCommit( IScmPreferences preferences, String sWorkspaceRoot, File file, String sMessage ) {
    this( preferences, sWorkspaceRoot, file, null, sMessage );
  }

  public HgCommit( IScmPreferences preferences, String sWorkspaceRoot, File file, String sUser, String sMessage ) {
    super( preferences, sWorkspaceRoot, file );
    _sUser = sUser;
    _sMessage = sMessage;
  }

  @Override
  protected String[] getCommand() {
    List<String> com = getBaseCommand();
    if( UString.isNonEmpty( _sUser ) ) {
      com.add( "-u" );
      com.add( _sUser );
    }
    com.add( "-m" );
    // For example, fix "a" becomes fix \"a\"; the replacement text is a backslash followed by a
    // quote.
    String message = _sMessage.replaceAll( "\"", "\\\\\"" ); // escape all comment quotes: " -> \"
    com.add( message );

    // Without paths, hg commits every change under the run directory.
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
