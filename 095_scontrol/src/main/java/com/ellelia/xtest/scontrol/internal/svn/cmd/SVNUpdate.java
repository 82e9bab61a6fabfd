package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;

/**
 * Updates a working copy path quietly to the default revision.
 */
public class SVNUpdate extends SVNCommand {

  /**
   * @param sPath
   * @param sUser name of SVN user, @c null if none
   * @param sPassword password of SVN user, @c null if none
   * @param prefs extension preferences
   */
  public SVNUpdate(final String sPath, final String sUser, final String sPassword, final IScmPreferences prefs) {
    super(sPath, sUser, sPassword, prefs);
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getCommand()
   */
  protected String[] getCommand() {
    return createCommand(new String[] {"update", "-q", quotedPath()}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getId()
   */
  protected String getId() {
    return "update"; //$NON-NLS-1$
  }
}
