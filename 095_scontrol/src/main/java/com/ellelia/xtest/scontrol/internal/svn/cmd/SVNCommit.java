package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;

/**
 * Executes svn commit command.
 */
public class SVNCommit extends SVNCommand {

  private String _sMessage = null;
  private boolean _bRecursive = true;

  /**
   * Creates a new svn commit command.
   * @param sPath       directory or file to be committed
   * @param sMessage    the message to be associated with the change
   * @param bRecursive  whether to commit files in directories recursively
   */
  public SVNCommit( String sPath, String sMessage, boolean bRecursive, String sUser,
                    String sPassword, IScmPreferences prefs ) {
    super( sPath, sUser, sPassword, prefs );

    _sMessage = sMessage;
    _bRecursive = bRecursive;
  }

  //----------------------------------------------------------------------------
  // Command implementation
  //----------------------------------------------------------------------------

  @Override
  protected String[] getCommand() {
    // Non-recursive commits add -N before the message option; the path always comes last.
    if( _bRecursive ) {
      // The message is quoted as a single argument, so spaces in it do not split it.
      return createCommand( new String[] { COMMIT, MESSAGE_FLAG, quote( _sMessage ), quotedPath() } );
    }
    return createCommand( new String[] { COMMIT, NON_RECURSIVE_FLAG, MESSAGE_FLAG, quote( _sMessage ), quotedPath() } );
  }

  @Override
  protected String getId() {
    return COMMIT;
  }

  //----------------------------------------------------------------------------

  private static final String COMMIT = "commit"; //$NON-NLS-1$
}
