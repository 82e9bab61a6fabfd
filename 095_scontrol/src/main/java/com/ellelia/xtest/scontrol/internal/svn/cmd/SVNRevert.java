/*
 * Reverts local changes under one working-copy path, recursively and quietly. It passes no user or
 * password and builds the full command array itself instead of calling createCommand.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;

public class SVNRevert extends SVNCommand {
  
  private static final String REVERT_COMMAND = "revert"; //$NON-NLS-1$
  
  public SVNRevert(final String sPath, final IScmPreferences prefs) {
    super(sPath, null, null, prefs);
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getCommand()
   */
  protected String[] getCommand() {
    // The executable comes first, followed by the revert arguments and the quoted path.
    return new String[]{getSvnExe(), REVERT_COMMAND, "-q", "-R", quotedPath()}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getId()
   */
  protected String getId() {
    return REVERT_COMMAND;
  }

}
