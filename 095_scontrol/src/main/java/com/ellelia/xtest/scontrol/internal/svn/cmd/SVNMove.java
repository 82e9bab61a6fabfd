package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

/**
 * Runs svn move from the command path to a target URL with a commit message.
 */
public class SVNMove extends SVNCommand {

  private final String _sToUrl;
  private final String _sComment;

  private static final String MOVE_COMMAND = "move"; //$NON-NLS-1$

  /**
   * @param sFromUrl repository URL
   * @param sToUrl target repository URL
   * @param sComment
   * @param sUser name of SVN user, @c null if none
   * @param sPassword password of SVN user, @c null if none
   * @param prefs extension preferences
   */
  public SVNMove(final String sFromUrl, final String sToUrl, final String sComment, final String sUser, final String sPassword, final IScmPreferences prefs) {
    super(sFromUrl, sUser, sPassword, prefs);
    _sToUrl = sToUrl;
    _sComment = sComment;
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getCommand()
   */
  protected String[] getCommand() throws SourceControlException {
    // Source and target are both quoted so paths with spaces stay single arguments; the comment is
    // quoted too.
    return createCommand(new String[] {
      MOVE_COMMAND, "-m", quote(_sComment), quotedPath(), quote(_sToUrl)}); //$NON-NLS-1$
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getId()
   */
  protected String getId() {
    return MOVE_COMMAND;
  }

}
