package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;

/**
 * Schedules removal of a path; --force removes even modified or unversioned items, -q suppresses
 * per-file output.
 */
public class SVNRemove extends SVNCommand {

  /**
   * @param sPath
   * @param sUser name of SVN user, @c null if none
   * @param sPassword password of SVN user, @c null if none
   * @param prefs extension preferences
   */
  public SVNRemove(final String sPath, final String sUser, final String sPassword, final IScmPreferences prefs) {
    super(sPath, sUser, sPassword, prefs);
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getCommand()
   */
  protected String[] getCommand() {
    return createCommand(new String[] {"remove", "--force", "-q", quotedPath()}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getId()
   */
  protected String getId() {
    return "remove"; //$NON-NLS-1$
  }
}
