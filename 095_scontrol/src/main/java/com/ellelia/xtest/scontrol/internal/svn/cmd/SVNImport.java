package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;

/**
 * Executes svn import command.
 */
public class SVNImport extends SVNCommand {

  private String _sLocation = null;
  private String _sComment = null;


  /**
   * Creates a new svn import command.
   * @param sLocation The location of the source item on the local disk
   * @param sURL      The URL to import sLocation to
   * @param sComment  The commit comment
   */
  public SVNImport( String sLocation, String sURL, String sComment, String sUser,
                    String sPassword, IScmPreferences prefs ) {
    // The target URL is the command path, while the local source is passed separately as its own
    // argument.
    super( sURL, sUser, sPassword, prefs );

    _sLocation = sLocation;
    _sComment = sComment;
  }

  //----------------------------------------------------------------------------
  // Command implementation
  //----------------------------------------------------------------------------

  @Override
  protected String[] getCommand() {
    // Argument order follows svn import: the local source first, then the repository URL.
    return createCommand( new String[] { IMPORT, MESSAGE_FLAG, quote( _sComment ),
                                                      quote( _sLocation ), quotedPath() } );
  }

  @Override
  protected String getId() {
    return IMPORT;
  }

  //----------------------------------------------------------------------------

  private static final String IMPORT = "import"; //$NON-NLS-1$
}
